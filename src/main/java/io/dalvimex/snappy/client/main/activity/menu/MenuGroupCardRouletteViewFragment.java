/*
 * Tab that shows one menu group of the current store as a swipeable card roulette. createInstance
 * stores the menu index and the group index as arguments, and onCreate resolves them against the
 * store in SnappySingleton. doViewCreate wraps the group in an anonymous MenuGroupAdapter whose
 * order, add and detail hooks forward to the hosting activity; onAttach requires that activity to
 * implement OnFragmentInteractionListener. Selecting an item by code, the share data and refresh
 * all act on the roulette and its current card.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.card_roulette.SnappyRouletteCardView;

public class MenuGroupCardRouletteViewFragment extends SystemBaseTabFragment implements MenuGroupFragment {

    /**
     * Argument keys for the index of the store menu and of the group inside it.
     */
    private static final String ARGUMENT_MENU_INDEX_KEY = "menuIndex";

    /** FRAGMENT INDEXES BELOW **/
    private static final String ARGUMENT_MENU_GROUP_INDEX_KEY = "menuGroupIndex";

    private StoreMenuGroup menuGroup;

    /** UI Components Below **/
    SnappyRouletteCardView cardRoulette;
    private MenuGroupAdapter adapter;

    /**
     * Contract the host activity must meet: open an item's details, add an item, and supply the
     * order that quantity labels and the add check read.
     */
    public interface OnFragmentInteractionListener extends SystemBaseTabFragment.OnFragmentInteractionListener {
        void onMenuItemDetail(@NonNull MenuItem menuItem, @NonNull View menuItemDetailImageView);
        void onAddMenuItem(@NonNull MenuItem menuItem, @NonNull View menuItemImageAddView);

        @Nullable OrderREST getOrder();
    }

    public MenuGroupCardRouletteViewFragment() {
        super(true);
    }

    /**
     * The second parameter is stored under the group index key and the first under the menu index
     * key, and onCreate reads them back that way: createInstance(1, 3) selects group 3 of menu 1.
     */
    public static MenuGroupCardRouletteViewFragment createInstance(int menuIndex, int menuItemIndex) {
        MenuGroupCardRouletteViewFragment fragment = new MenuGroupCardRouletteViewFragment();
        Bundle args = new Bundle();
        args.putInt(MenuGroupCardRouletteViewFragment.ARGUMENT_MENU_GROUP_INDEX_KEY, menuItemIndex);
        args.putInt(MenuGroupCardRouletteViewFragment.ARGUMENT_MENU_INDEX_KEY, menuIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time, so the casts in getListener and the adapter's calls never meet a
        // host of another type.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement" + OnFragmentInteractionListener.class.getName());
        }

        mListener = (OnFragmentInteractionListener) context;
    }

    @Nullable
    private OnFragmentInteractionListener getListener() {
        return (OnFragmentInteractionListener) mListener;
    }

    /** MENU GROUP FRAGMENT INTERFACE **/
    @Override
    public void selectItem(@NonNull String itemCode) {

        // Before the view is created there is nothing to select. A negative position, which means
        // the code was not found, leaves the current card in place.
        if ((adapter == null) || (cardRoulette == null)) {
            return;
        }

        int menuItemPosition = adapter.getPositionByItemCode(itemCode);

        if (menuItemPosition >= 0) {
            cardRoulette.setSelection(menuItemPosition);
        }
    }


    /** LIFECYCLE METHODS **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int menuItemIndex = getArguments().getInt(MenuGroupCardRouletteViewFragment.ARGUMENT_MENU_GROUP_INDEX_KEY);
        final int menuIndex = getArguments().getInt(MenuGroupCardRouletteViewFragment.ARGUMENT_MENU_INDEX_KEY);

        StoreREST store = SnappySingleton.getStore();
        // Guards against a null store, null menus or an index past the end, logging and leaving
        // menuGroup unset; with 2 menus, menuIndex 2 takes this branch.
        if (store == null || store.getMenus() == null || store.getMenus().length <= menuIndex) {
            Log.e("Menu", "Menu isn't available for the current store for the given menu index of " + menuIndex);
        } else {
            // getGroupByIndex can return null, which is logged below, and menuGroup then stays
            // unset.
            StoreMenuGroup menuGroup = store.getMenus()[menuIndex].getGroupByIndex(menuItemIndex);

            if (menuGroup != null) {
                this.menuGroup = menuGroup;
            } else {
                Log.e("Menu", "No menu group available for the given group index of " + menuItemIndex);
            }
        }
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter reads the listener on every call, so it follows whichever host is attached
        // at that moment; with no listener the order is null and add or detail do nothing.
        this.adapter = new MenuGroupAdapter(getContext(), menuGroup) {

            @Override
            @Nullable
            OrderREST getOrder() {
                if (MenuGroupCardRouletteViewFragment.this.getListener() == null) {
                    return null;
                }

                return MenuGroupCardRouletteViewFragment.this.getListener().getOrder();
            }

            @Override
            protected void onAddMenuItem(@NonNull MenuItem menuItem, @NonNull View view) {
                if (MenuGroupCardRouletteViewFragment.this.getListener() != null) {
                    MenuGroupCardRouletteViewFragment.this.getListener().onAddMenuItem(menuItem, view);
                }
            }

            @Override
            protected void onMenuItemDetail(@NonNull MenuItem menuItem, @NonNull View view) {
                if (MenuGroupCardRouletteViewFragment.this.getListener() != null) {
                    MenuGroupCardRouletteViewFragment.this.getListener().onMenuItemDetail(menuItem, view);
                }
            }
        };

        // The roulette is built in code rather than inflated, and the root gets a fixed id so it
        // can be found in the hierarchy.
        this.cardRoulette = new SnappyRouletteCardView(getContext());
        this.cardRoulette.setAdapter(this.adapter);

        RelativeLayout rootView = new RelativeLayout(getContext());
        rootView.setId(R.id.snappy_view_root);

        rootView.addView(this.cardRoulette, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    /**
     * Returns the adapter item at the roulette's current position, so it needs doViewCreate to
     * have run.
     */
    public MenuItem getMenuItem() {
        return (MenuItem) adapter.getItem(cardRoulette.getCurrentPosition());
    }


    /** SHARE FUNCTIONALITY **/
    @Nullable
    @Override
    public String getShareImageUrl() {
        MenuItem menuItem = getMenuItem();
        if (menuItem == null || menuItem.getImageURL() == null) {
            return null;
        }
        // Joins a fixed base URL with the item's image path, adding no separator; returns null
        // when there is no item or no image path.
        return String.format("%s%s", "http://menu-host.example/v1", getMenuItem().getImageURL());
    }

    @Nullable
    @Override
    public String getShareUrl(@NonNull String shareTargetString) {
        MenuItem menuItem = getMenuItem();
        if (menuItem == null) {
            return null;
        }
        // Builds SHARE_URL, the share target, the group code and the item code joined by slashes,
        // for a target "mail", group code "G" and item code "I" giving SHARE_URL/mail/G/I.
        return String.format("%s/%s/%s/%s", AppConstants.SHARE_URL, shareTargetString, menuGroup.getCode(), menuItem.code);
    }

    @Nullable
    @Override
    public String getShareTitle() {
        MenuItem menuItem = getMenuItem();
        if (menuItem == null) {
            return null;
        }
        // The share_menu_title string is used as a format pattern with the item name as its single
        // argument.
        return String.format(getContext().getString(R.string.share_menu_title), menuItem.name);
    }

    @Override
    public void onRefresh(boolean forceUpdate) {
        // Delegates to the roulette; forceUpdate is ignored.
        cardRoulette.onRefresh();
    }

    @Override
    @Nullable
    public View getActionBarView() {
        return null;
    }

    @NonNull
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onSelected() {

    }

    /**
     * Returns false here; getActionBarView likewise returns null.
     */
    @Override
    public boolean hasActionBar() {
        return false;
    }
}

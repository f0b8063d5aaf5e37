/*
 * Shows one group of a store menu as a scrolling list of item cards, either in a single column or
 * in a two-column grid. onCreate finds the group in the store held by SnappySingleton, using the
 * menu and group indices from the fragment arguments. doViewCreate then builds the matching
 * adapter and layout manager. Both adapters bind their rows through MenuItemHolder, which reads
 * the current order from the host activity to show item counts and sends add, remove and detail
 * taps back to it. An item selected before the view exists is stored and applied shortly after the
 * view is built.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.GridSpacingItemDecoration;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

/**
 * Implements MenuGroupFragment so the owning screen can select an item by code, refresh the rows
 * and query share and action-bar data for this tab.
 */
public class MenuGroupListViewFragment extends SystemBaseTabFragment implements MenuGroupFragment {

    /**
     * The host activity must implement this contract, or onAttach throws. getOrder may return
     * null; rows are then left unbound and add and remove taps are ignored.
     */
    public interface OnFragmentInteractionListener extends SystemBaseTabFragment.OnFragmentInteractionListener {
        void onAddMenuItem(@NonNull MenuItem menuItem, @NonNull View menuItemView);
        void onRemoveMenuItem(@NonNull MenuItem menuItem, @NonNull View menuItemView);
        void onMenuItemDetail(@NonNull MenuItem menuItem, @NonNull View menuItemView);
        @Nullable OrderREST getOrder();
    }

    private static final String ARGUMENT_MENU_INDEX_KEY = "menuIndex";
    private static final String ARGUMENT_MENU_GROUP_INDEX_KEY = "menuGroupIndex";
    private static final String ARGUMENT_LAYOUT_GRID = "layoutGrid";

    /**
     * Stays null when the store, menu or group cannot be found in onCreate. doViewCreate then
     * shows an error toast and builds no list.
     */
    private StoreMenuGroup menuGroup;
    private boolean isGrid = false;

    /**
     * Kept so doSelectItem can look up a row's view by its adapter position.
     */
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerView;
    /**
     * The list sits inside this NestedScrollView, so scrolling to an item moves this outer view
     * rather than the RecyclerView.
     */
    private NestedScrollView scrollView;

    /**
     * Holds the code of an item to select when selectItem was called before the view existed; it
     * is cleared once applied.
     */
    private String selectedItem;

    public MenuGroupListViewFragment() {
        super(true);
    }

    /**
     * The indices and layout flag go into the arguments Bundle rather than fields, so they survive
     * the system recreating the fragment; onCreate reads them back.
     */
    public static MenuGroupListViewFragment createInstance(int menuIndex, int menuGroupIndex, boolean isGrid) {
        MenuGroupListViewFragment fragment = new MenuGroupListViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_MENU_GROUP_INDEX_KEY, menuGroupIndex);
        args.putInt(ARGUMENT_MENU_INDEX_KEY, menuIndex);
        args.putBoolean(ARGUMENT_LAYOUT_GRID, isGrid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checks the host's type at attach time, so the cast in getListener cannot fail later.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement" + OnFragmentInteractionListener.class.getName());
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    /**
     * Narrows the base class's mListener to this fragment's listener type; callers still check it
     * for null.
     */
    @Nullable
    private OnFragmentInteractionListener getListener() {
        return (OnFragmentInteractionListener)this.mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys read as 0 for the indices and false for the grid flag, so a fragment not
        // built by createInstance shows the first group of the first menu.
        int menuGroupIndex = getArguments().getInt(ARGUMENT_MENU_GROUP_INDEX_KEY);
        int menuIndex = getArguments().getInt(ARGUMENT_MENU_INDEX_KEY);
        isGrid = getArguments().getBoolean(ARGUMENT_LAYOUT_GRID, false);
        StoreREST store = SnappySingleton.getStore();
        // Each lookup step can fail. A failure only logs and leaves menuGroup null, which
        // doViewCreate reports to the user.
        if (store != null && store.getMenus() != null && store.getMenus().length > menuIndex) {
            StoreMenuGroup group = store.getMenus()[menuIndex].getGroupByIndex(menuGroupIndex);
            if (group != null) {
                this.menuGroup = group;
            } else {
                Log.e("Menu", "No menu group available for the given group index of " + menuGroupIndex);
            }
        } else {
            Log.e("Menu", "Menu isn't available for the current store for the given menu index of " + menuIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_menu_group_tableview, container, false);
        ImageView imgGroup = view.findViewById(R.id.menu_group_title_image);
        if (menuGroup == null) {
            Toast.makeText(getContext(), R.string.error_menu_group, Toast.LENGTH_LONG).show();
        } else {
            String imageUrl = menuGroup.getImageURL();
            // The group header image is hidden in grid mode and when the group has no image URL.
            if (imageUrl == null || isGrid) {
                imgGroup.setVisibility(View.GONE);
            } else {
                ImageLoader.loadImage(getActivity(), imgGroup, imageUrl, 0);
            }

            scrollView = view.findViewById(R.id.menu_group_sv);
            recyclerView = view.findViewById(R.id.menu_group_rv);

            // Grid mode uses two columns with small_padding spacing between the cells. The two
            // adapters differ only in the card layout they inflate; binding is the same.
            if (isGrid) {
                int spanCount = 2;
                layoutManager = new GridLayoutManager(getActivity(), spanCount);
                int spacing = getResources().getDimensionPixelSize(R.dimen.small_padding);
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, true));

                MenuGroupRecyclerGridViewAdapter adapter = new MenuGroupRecyclerGridViewAdapter(menuGroup);
                recyclerView.setAdapter(adapter);
            } else {
                layoutManager = new LinearLayoutManager(getActivity());
                MenuGroupRecyclerLinearViewAdapter adapter = new MenuGroupRecyclerLinearViewAdapter(menuGroup);
                recyclerView.setAdapter(adapter);
            }

            recyclerView.setLayoutManager(layoutManager);

            // The 100 ms delay gives the RecyclerView time to lay out its rows, because
            // doSelectItem needs findViewByPosition to return a view. Without the delay the scroll
            // would fall back to the top.
            if (selectedItem != null) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                   doSelectItem(selectedItem);
                   selectedItem = null;
                }, 100);
            }
        }
        return view;
    }

    /**
     * Finds the first item whose code matches and scrolls the outer scroll view so that row's top
     * edge is at the top. For example, if the third item matches, y becomes 2, then the row's top
     * offset, say 480 px, and the view scrolls to (0, 480). If nothing matches, nothing scrolls.
     */
    private void doSelectItem(String code) {
        if (menuGroup == null || menuGroup.getMenuItems() == null) {
            return;
        }
        MenuItem[] items = menuGroup.getMenuItems();
        int y = -1;
        int i = 0;
        for (MenuItem item : items) {
            if (Utils.isEqual(code, item.code)) {
                y = i;
                break;
            }
            i++;
        }
        if (y >= 0) {
            final View scrollToView = layoutManager.findViewByPosition(y);
            // Here y changes from an item position to a pixel offset. A row that is not laid out
            // gives 0, which scrolls to the top.
            y = scrollToView == null ? 0 : scrollToView.getTop();
            scrollView.scrollTo(0, y);
        }
    }

    /**
     * Selects at once when the view exists; otherwise it stores the code for doViewCreate to apply
     * later.
     */
    @Override
    public void selectItem(@NonNull String code) {
        if (getView() != null) {
            doSelectItem(code);
        } else {
            this.selectedItem = code;
        }
    }

    @Override
    public void onSelected() {

    }

    /**
     * Rebinds every row so the counts reflect the current order. The hard flag is not used here.
     */
    @Override
    public void onRefresh(boolean hard) {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * This tab has no action bar and nothing to share, so these hooks return null or false.
     */
    @Override
    public @Nullable View getActionBarView() {
        return null;
    }

    @Override
    public boolean hasActionBar() {
        return false;
    }

    @Override
    public @Nullable String getShareImageUrl() {
        return null;
    }

    @Override
    public @Nullable String getShareTitle() {
        return null;
    }

    @Override
    public @NonNull Fragment getFragment() {
        return this;
    }

    @Override
    public @Nullable String getShareUrl(String baseUrl) {
        return null;
    }

    /**
     * Single-column adapter that inflates the table card layout for each item of the group.
     */
    private class MenuGroupRecyclerLinearViewAdapter extends RecyclerView.Adapter<MenuItemHolder> {
        StoreMenuGroup menuGroup;

        MenuGroupRecyclerLinearViewAdapter(StoreMenuGroup menuGroup) {
            this.menuGroup = menuGroup;
        }

        @Override
        public MenuItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menuitem_tableview_card, parent, false);
            return new MenuItemHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(MenuItemHolder viewHolder, int position) {
            // The item is read before the listener check. When the listener or order is missing,
            // the row is not bound and keeps whatever its holder last showed.
            MenuItem menuItem = menuGroup.getMenuItems()[position];
            OnFragmentInteractionListener listener = getListener();
            if (listener == null) {
                return;
            }
            OrderREST order = listener.getOrder();
            if (order == null || menuItem == null) {
                return;
            }

            viewHolder.setMenuItem(menuItem, order);
        }

        /**
         * A group with a null item array counts as empty.
         */
        @Override
        public int getItemCount() {
            MenuItem[] items = menuGroup.getMenuItems();
            return items == null ? 0 : items.length;
        }
    }

    /**
     * Two-column adapter, the same as the linear one except that it inflates the grid card layout.
     */
    private class MenuGroupRecyclerGridViewAdapter extends RecyclerView.Adapter<MenuItemHolder> {
        StoreMenuGroup menuGroup;

        MenuGroupRecyclerGridViewAdapter(StoreMenuGroup menuGroup) {
            this.menuGroup = menuGroup;
        }

        @Override
        public MenuItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menuitem_gridview_card, parent, false);
            return new MenuItemHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(MenuItemHolder viewHolder, int position) {
            MenuItem menuItem = menuGroup.getMenuItems()[position];
            OnFragmentInteractionListener listener = getListener();
            if (listener == null) {
                return;
            }
            OrderREST order = listener.getOrder();
            if (order == null || menuItem == null) {
                return;
            }

            viewHolder.setMenuItem(menuItem, order);
        }

        @Override
        public int getItemCount() {
            MenuItem[] items = menuGroup.getMenuItems();
            return items == null ? 0 : items.length;
        }
    }

    /**
     * Binds one item card and listens to its add/remove control. menuItem is null until the first
     * setMenuItem, so taps before binding are ignored.
     */
    private class MenuItemHolder extends RecyclerView.ViewHolder implements AddRemoveItemView.AddRemoveItemListener {
        TextView name, description, price;
        /**
         * Nullable because a card layout may have no menu_item_image view, and findViewById then
         * returns null.
         */
        @Nullable ImageView image;
        AddRemoveItemView addRemoveItemView;
        private MenuItem menuItem;

        MenuItemHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.menu_item_image);
            this.name = view.findViewById(R.id.menu_item_name);
            this.price = view.findViewById(R.id.menu_item_price);
            this.description = view.findViewById(R.id.menu_item_description);
            this.addRemoveItemView = view.findViewById(R.id.menu_item_add_remove_view);
            this.addRemoveItemView.setAddRemoveListener(this);
            // A tap on the row outside its add/remove control opens the item's detail.
            view.setOnClickListener(v -> {
                OnFragmentInteractionListener listener = getListener();
                if (listener != null && menuItem != null) {
                    listener.onMenuItemDetail(menuItem, view);
                }
            });
        }

        void setMenuItem(@NonNull MenuItem menuItem, @NonNull OrderREST order) {
            this.menuItem = menuItem;
            this.name.setText(menuItem.name);
            // The price shown depends on whether Utils.isMember reports the user as a member.
            Spannable priceValue = UIUtils.getFormattedPriceString(null, menuItem.getPrice(Utils.isMember(getContext())));
            this.price.setText(priceValue);
            if (!Utils.isEmpty(menuItem.description)) {
                this.description.setText(menuItem.description);
                this.description.setVisibility(View.VISIBLE);
            } else {
                this.description.setVisibility(View.GONE);
            }

            // Shows how many of this item the order's new items already hold, looked up by item
            // code.
            int countOfItemInNew = order.getCountOfItemInNew(menuItem.code);
            addRemoveItemView.setCount(countOfItemInNew);
            addRemoveItemView.setHideOnZero(true);
            // The image is cleared when there is no URL, so a recycled holder does not keep the
            // previous item's picture.
            if (image != null && menuItem.getImageURL() != null && !menuItem.getImageURL().isEmpty()) {
                ImageLoader.loadImage(getContext(), image, menuItem.getImageURL(), 0);
            } else if (image != null) {
                image.setImageDrawable(null);
            }
        }

        /**
         * canAdd signals a refusal by throwing. Its message is shown as a toast and the add is not
         * passed to the listener.
         */
        @Override
        public void onAdd(@NonNull AddRemoveItemView view) {
            OnFragmentInteractionListener listener = getListener();
            if (listener == null || menuItem == null) {
                return;
            }
            OrderREST order = listener.getOrder();
            if (order == null) {
                return;
            }
            try {
                order.canAdd(getContext(), menuItem);
            } catch (Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            listener.onAddMenuItem(menuItem, this.itemView);
        }

        /**
         * Removal has no canAdd-style check; it is passed on whenever a listener and an order
         * exist.
         */
        @Override
        public void onRemove(@NonNull AddRemoveItemView view) {
            OnFragmentInteractionListener listener = getListener();
            if (listener == null || menuItem == null) {
                return;
            }
            OrderREST order = listener.getOrder();
            if (order == null) {
                return;
            }
            listener.onRemoveMenuItem(menuItem, this.itemView);
        }
    }
}

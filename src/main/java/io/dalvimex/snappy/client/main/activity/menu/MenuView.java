/*
 * Shows one store menu as swipeable pages under a tab strip, with one page per menu group and an
 * optional rewards coupon page in front. The constructor finds this menu's position among the
 * store's menus, inflates the layout and wires the tabs, then asks the MenuReference to load the
 * menu. The load callback builds a pager adapter, attaches it and the tabs, applies any pending
 * selection and sends the tab titles to the listener. Until a load delivers a non-null result the
 * adapter stays null, so the share getters return null and refresh and item selection do nothing.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to display the store menu.
 *
 * Listener:
 * use this class' {@link MenuView.MenuViewListener} to get the menu. Selecting a category page in the
 * {@link ViewPager} calls {@link MenuView.MenuViewListener#onCategorySelected(int)}.
 *
 */
public class MenuView extends LinearLayout implements MenuGroupFragmentListener {
    @Nullable
    private MenuViewListener listener;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Item code to jump to once the menu has loaded; it is cleared after it is used.
     */
    @Nullable
    private String pendingSelectItem;
    /**
     * Page to open after loading when no item code is pending; a value of 0 or less leaves the
     * first page showing.
     */
    private int pendingSelectIndex;
    @Nullable
    private MenuGroupViewPagerAdaptor fragmentPagerAdapter;
    /**
     * Position of this menu in the store's menu array, matched by code. It stays 0 when the store
     * has no menus or none matches, and each group page receives it along with its own group
     * position.
     */
    private int menuIndex = 0;
    private boolean hasSelectionParent = false;
    @NonNull
    private MenuReference menu;
    @NonNull
    private StoreREST store;
    @NonNull
    FragmentManager fragmentManager;

    public MenuView(@NonNull Context context, @NonNull final StoreREST store,
                    @NonNull MenuReference menu, boolean hasSelectionParent,
                    @Nullable String pendingSelectItem, @NonNull FragmentManager fragmentManager,
                    int pendingSelectIndex, @Nullable MenuViewListener listener){
        super(context);
        this.listener = listener;
        this.fragmentManager = fragmentManager;
        this.pendingSelectItem = pendingSelectItem;
        this.menu = menu;
        this.store = store;
        this.hasSelectionParent = hasSelectionParent;
        this.pendingSelectIndex = pendingSelectIndex;
        if (store.getMenus() != null){
            for (int i = 0; i < store.getMenus().length; i++) {
                if (store.getMenus()[i].code.equals(menu.code)){
                    menuIndex = i;
                    break;
                }
            }
        }
        doInit();
    }

    private void doInit(){
        inflate(getContext(), R.layout.menu_view, this);
        setOrientation(VERTICAL);
        viewPager = findViewById(R.id.menu_group_viewpager);
        tabLayout = findViewById(R.id.menu_group_tabs);
        // Extends the stock listener so tapping a tab still moves the pager, and also tells that
        // page's fragment, looked up through the adapter, that it was selected.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (fragmentPagerAdapter != null){
                    SystemBaseTabFragment fragment = (SystemBaseTabFragment)fragmentPagerAdapter.getItem(tab.getPosition());
                    fragment.onSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
        loadMenu();
    }

    private void loadMenu(){
        // The menu arrives through the callback; a null result is dropped in displayMenu, and the
        // pager then stays without an adapter.
        menu.loadMenu(getContext(), store.getStoreId(), rest -> displayMenu(rest), false);
    }

    private void displayMenu(@Nullable StoreMenuREST rest){
        if (rest == null){
            return;
        }
        // A new adapter is built on each successful load and replaces any earlier one.
        fragmentPagerAdapter = new MenuGroupViewPagerAdaptor(fragmentManager);
        List<StoreMenuGroup> menuGroups = rest.getMenuGroups();

        // The coupon page is added before the groups, so when it is shown it takes position 0 and
        // every group page sits one position higher; selectItem depends on this.
        if (store.getFeatures().couponSupported && store.settings.cpSettings.showCouponInMenu){
            MenuCouponViewFragment couponViewFragment = MenuCouponViewFragment.createInstance();
            fragmentPagerAdapter.addMenuGroup(couponViewFragment, getContext().getString(R.string.rewards_coupons));
        }

        if (menuGroups != null){
            int groupIndex = 0;
            for (StoreMenuGroup menuGroup : menuGroups) {
                MenuGroupFragment fragment;
                // Both branches build the same fragment class: list-view groups pass false as the
                // last argument and all other groups pass true.
                if (menuGroup.isListView()){
                    fragment = MenuGroupListViewFragment.createInstance(menuIndex, groupIndex, false);
                } else {
                    fragment = MenuGroupListViewFragment.createInstance(menuIndex, groupIndex, true);
                }
                fragmentPagerAdapter.addMenuGroup(fragment, menuGroup.getName());
                groupIndex++;
            }
        }

        // The adapter is attached before setupWithViewPager so that the tab strip is built from
        // its page titles.
        viewPager.setAdapter(fragmentPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // The position counts the coupon page when it is present, so it is a pager
                // position, not a group position.
                if (listener != null){
                    listener.onCategorySelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        tabLayout.setupWithViewPager(viewPager);
        fragmentPagerAdapter.notifyDataSetChanged();
        // Selection runs only after the tabs exist, and an item code takes precedence over an
        // index. For example, a pendingSelectIndex of 2 with no pending code opens the third page.
        if (pendingSelectItem != null){
            selectItem(pendingSelectItem);
            pendingSelectItem = null;
        }
        else if (pendingSelectIndex > 0){
            selectIndex(pendingSelectIndex);
        }
        if (listener != null){
            // The title list includes the coupon tab's title when that page was added.
            listener.onMenuLoaded(fragmentPagerAdapter.getTitleList());
        }
    }

    /**
     * Reloads only the page in view. Nothing happens before the menu has loaded or before the
     * pager has reported a primary page.
     */
    public void onRefresh(){
        if (fragmentPagerAdapter == null) return;
        MenuGroupFragment currentFragment = fragmentPagerAdapter.getCurrentFragment();
        if (currentFragment != null){
            currentFragment.onRefresh(true);
        }
    }

    @NonNull
    public MenuReference getMenu() {
        return menu;
    }

    @Nullable
    public String getShareUrl(){
        if (fragmentPagerAdapter == null) return null;
        MenuGroupFragment currentFragment = fragmentPagerAdapter.getCurrentFragment();
        if (currentFragment != null){
            return currentFragment.getShareUrl(store.getStoreId());
        }
        return null;
    }

    @Nullable
    public String getShareImageUrl(){
        if (fragmentPagerAdapter == null) return null;
        MenuGroupFragment currentFragment = fragmentPagerAdapter.getCurrentFragment();
        if (currentFragment != null){
            return currentFragment.getShareImageUrl();
        }
        return null;
    }

    @Nullable
    public String getShareTitle(){
        if (fragmentPagerAdapter == null) return null;
        MenuGroupFragment currentFragment = fragmentPagerAdapter.getCurrentFragment();
        if (currentFragment != null){
            return currentFragment.getShareTitle();
        }
        return null;
    }

    public boolean hasSelectionParent() {
        return hasSelectionParent;
    }

    /**
     * Jumps by pager position and moves only when that position differs from the current one.
     */
    public void selectCategory(int index){
        if (index != viewPager.getCurrentItem()){
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * @param index -- between 0 and noOfCategories - 1
     */
    private void selectIndex(int index){
        if (fragmentPagerAdapter == null) return;
        // Indexes outside the page range are ignored, not clamped.
        if (index >= 0 && index < fragmentPagerAdapter.getCount()){
            viewPager.setCurrentItem(index);
        }
    }

    public void selectItem(@NonNull String itemCode){
        if (fragmentPagerAdapter == null) return;
        // The menu maps the item code to a group position; null means no group matched, and then
        // nothing changes.
        Integer index = menu.getGroupIndexByCode(itemCode);
        if (store.getFeatures().couponSupported && store.settings.cpSettings.showCouponInMenu) {
            // always index+1 when reward tab available
            if (index != null && index >= 0 && index < fragmentPagerAdapter.mFragmentList.size()+1){
                // With the coupon page first, group 0 is tab 1, so group 2 selects tab 3 and the
                // fourth page's fragment.
                TabLayout.Tab tab = tabLayout.getTabAt(index+1); // reward coupon is always the first tab
                if (tab != null) tab.select();
                fragmentPagerAdapter.mFragmentList.get(index+1).selectItem(itemCode);
            }
        }
        else if (index != null && index >= 0 && index < fragmentPagerAdapter.mFragmentList.size()){
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null) tab.select();
            fragmentPagerAdapter.mFragmentList.get(index).selectItem(itemCode);
        }
    }

    public int getCurrentTabIndex(){
        return viewPager.getCurrentItem();
    }

    @Override
    public void onAddMenuItem(@NonNull MenuItem menuItem) {
    }

    /**
     * Holds the page fragments and their titles in two parallel lists, which addMenuGroup fills in
     * step.
     */
    private class MenuGroupViewPagerAdaptor extends FragmentStatePagerAdapter {
        @Nullable
        private MenuGroupFragment mCurrentFragment;
        private final List<MenuGroupFragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        MenuGroupViewPagerAdaptor(FragmentManager fm) {
            super(fm);
        }

        @Nullable
        MenuGroupFragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                mCurrentFragment = (MenuGroupFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addMenuGroup(MenuGroupFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @NonNull
        List<String> getTitleList(){
            return mFragmentTitleList;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Callbacks to the host: one for each page change and one for the list of tab titles after
     * each successful load.
     */
    public interface MenuViewListener{
        void onCategorySelected(int index);
        void onMenuLoaded(@NonNull List<String> categories);
    }
}

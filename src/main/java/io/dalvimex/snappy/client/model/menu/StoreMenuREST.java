/*
 * A store's menu of groups plus optional promotion and coupon groups, with lookups by item code.
 * postLoad must run before getItemByCode or getGroupByCode, because the maps stay null until
 * postLoad builds them. postLoad also points each item's parentMenu back to this menu.
 */
package io.dalvimex.snappy.client.model.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.Image;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreMenuREST {
    @Nullable
    private List<StoreMenuGroup> menuGroups;
    @Nullable
    private Image images[];

    /**
     * Transient, so these maps are not serialized and postLoad must rebuild them after loading.
     */
    private transient Map<String, MenuItem> menuItemMap;
    private transient Map<String, Integer> menuGroupIndexMap;

    @Nullable
    private StoreMenuGroup promotions;
    @Nullable
    private StoreMenuGroup coupons;

    @NonNull
    private String code;
    @NonNull
    private String name;
    private long lastUpdateDate;

    // Builds the item lookup maps once; later calls do nothing
    public void postLoad() {
        // This guard stops repeat calls from rebuilding the maps or reassigning parents.
        if(menuItemMap != null)
            return;

        menuItemMap = new HashMap<>();
        menuGroupIndexMap = new HashMap<>();

        if(menuGroups != null)
            for(int i = 0; i < menuGroups.size(); i++) {
                StoreMenuGroup group = menuGroups.get(i);
                if (group.menuItems != null)
                for (MenuItem menuItem : group.menuItems) {
                    menuItem.parentMenu = this;
                    menuItemMap.put(menuItem.code, menuItem);
                    // Records the item's position in menuGroups. For a code found in both group 0
                    // and group 2, the later group wins and the index is 2.
                    menuGroupIndexMap.put(menuItem.code, i);
                }
            }

        // Promotion and coupon items go only into the item map, so getGroupByCode returns null for
        // them unless a regular group also holds the code. Coupons are added last and replace any
        // earlier item with the same code.
        if(promotions != null && promotions.menuItems != null) {
            for (MenuItem menuItem : promotions.menuItems) {
                menuItem.parentMenu = this;
                this.menuItemMap.put(menuItem.code, menuItem);
            }
        }

        if(coupons != null && coupons.menuItems != null)
            for(MenuItem menuItem : coupons.menuItems) {
                menuItem.parentMenu = this;
                menuItemMap.put(menuItem.code, menuItem);
            }
    }

    @Nullable
    public StoreMenuGroup getGroupByIndex(int i) {
        // A negative or out-of-range index returns null instead of throwing.
        if(i < 0 || menuGroups == null || i >= menuGroups.size())
            return null;

        return menuGroups.get(i);
    }

    @Nullable
    public List<StoreMenuGroup> getMenuGroups() {
        return menuGroups;
    }

    // Could return null
    public MenuItem getItemByCode(String itemCode) {
        return menuItemMap.get(itemCode);
    }

    public Integer getGroupByCode(String itemCode) {
        return menuGroupIndexMap.get(itemCode);
    }

    public StoreMenuGroup getPromotions() {
        return promotions;
    }

    @Nullable
    public Image[] getImages() {
        return images;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getCode() {
        return code;
    }
}

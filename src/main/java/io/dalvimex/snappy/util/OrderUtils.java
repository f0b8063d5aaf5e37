/*
 * Adds menu items and coupons to an order, first checking whether the item still needs the user to
 * configure it. The add methods call findConfigurableItems, which walks an order item's child tree
 * alongside the store's menu and collects the UUIDs of items that need configuration; a non-empty
 * list sends the caller to onItemNeedsConfiguration and nothing is added. Outcomes are reported
 * through AddOrderItemCallback rather than return values. Adding a coupon also records it as
 * SnappySingleton's currentCoupon.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.MenuConfigurableItem;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.RelationType;
import io.dalvimex.snappy.client.model.order.OrderConfigurableItem;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrderUtils {
    public static void addMenuItemToOrder(@NonNull Context context, @NonNull StoreREST store,
                                          @NonNull OrderREST order, @NonNull MenuItem menuItem,
                                          @NonNull AddOrderItemCallback callback) {
        try {
            // When canAdd refuses, the item is still added as a new OrderItem without the
            // configuration check, and the callback receives false instead of true.
            if (order.canAdd(context, menuItem)) {
                addAndConfigureOrderItem(store, order, menuItem, callback);
            } else {
                order.addOrderItem(new OrderItem(menuItem, 0));
                callback.onItemAdded(false);
            }
        } catch (Exception ex) {
            // Any exception, including one from canAdd or findConfigurableItems, ends as onError
            // with its message, which may be null.
            callback.onError(ex.getMessage());
        }
    }

    public static void addCouponToOrder(@NonNull Context context, @NonNull StoreREST store,
                                      @NonNull OrderREST order, @NonNull StoreCouponREST coupon,
                                      @NonNull AddOrderItemCallback callback) {
        // An order holds at most one coupon: a different code reports one_coupon_per_cart and the
        // same code reports coupon_already_in_cart.
        OrderCouponItem OcItem = order.getCoupon();
        if (OcItem == null) {
            addAndConfigureCoupon(context, store, order, coupon, callback);
        } else {
            if (!coupon.code.equals(OcItem.code)) {
                callback.onError(context.getResources().getString(R.string.one_coupon_per_cart));
            } else {
                callback.onError(context.getResources().getString(R.string.coupon_already_in_cart));
            }
        }

    }


    /**
     * Builds a temporary OrderItem that is never added to an order, only to run the configuration
     * check.
     */
    public static boolean itemNeedConfiguration(@NonNull StoreREST store, @NonNull MenuItem menuItem) {
        OrderItem orderItem = new OrderItem(menuItem, 0);
        List<String> result = new ArrayList<>();
        findConfigurableItems(store, orderItem, menuItem, result, false, false);
        return (result.size() > 0);
    }

    private static void addAndConfigureOrderItem(@NonNull StoreREST store, @NonNull OrderREST order,
                                                 @NonNull MenuItem menuItem,
                                                 @NonNull AddOrderItemCallback callback) {
        OrderItem orderItem = new OrderItem(menuItem, 0);

        List<String> result = new ArrayList<>();
        findConfigurableItems(store, orderItem, menuItem, result, false, false);

        if (result.size() > 0) {
            callback.onItemNeedsConfiguration();
        } else {
            order.addOrderItem(orderItem);
            callback.onItemAdded(true);
        }
    }

    private static void addAndConfigureCoupon(@NonNull Context context,
                                              @NonNull StoreREST store,
                                              @NonNull OrderREST order,
                                              StoreCouponREST currentCoupon,
                                              @NonNull AddOrderItemCallback callback) {
        List<String> result = new ArrayList<>();
        // A coupon without a menu item has nothing to configure and goes straight to the add
        // branch.
        if (currentCoupon.menuItem != null) {
            OrderItem couponItem = new OrderItem(currentCoupon.menuItem, 0, store, context);
            findConfigurableItems(store, couponItem, currentCoupon.menuItem, result, false, false);
        }

        if (result.size() > 0) {
            callback.onItemNeedsConfiguration();
        } else {
            order.addCoupon(new OrderCouponItem(currentCoupon));
            SnappySingleton.getInstance().currentCoupon = currentCoupon;
            callback.onItemAdded(true);
        }
    }

    /**
     * Appends orderItem's UUID to result at the first reason it needs configuration and stops
     * there; otherwise recurses into its children. Callers only test whether result is empty. For
     * example, an item with no Configurable attributes whose drink child has them yields a list
     * holding the drink's UUID.
     */
    public static void findConfigurableItems(@NonNull StoreREST store,
                                             @NonNull OrderConfigurableItem orderItem,
                                             @NonNull MenuConfigurableItem menuItem,
                                             @NonNull List<String> result,
                                             boolean previouslyRelation,
                                             boolean previouslyConfigurable) {
        // With previouslyRelation set and previouslyConfigurable clear, the item is listed without
        // further checks; callers here pass false for both, and the recursion passes
        // previouslyRelation on unchanged.
        if (previouslyRelation && !previouslyConfigurable) {
            result.add(orderItem.getUuid());
            return;
        }

        if (menuItem.getAttributes() != null) {
            if (menuItem.getAttributes().Configurable != null
                    && menuItem.getAttributes().Configurable.length > 0
                    && !previouslyConfigurable) {
                result.add(orderItem.getUuid());
                return;
            }
        }

        Collection<? extends ConfigurableRelation> relations = menuItem.getRelations();
        // Any relation of type Scope marks the item, whatever its other relations are.
        if (relations != null && relations.size() > 0 && !previouslyConfigurable) {
            for (ConfigurableRelation relation : relations) {
                if (relation.getType() == RelationType.Scope) {
                    result.add(orderItem.getUuid());
                    return;
                }
            }

        }

        // A relation child holds its own list of entries, so its grandchildren are checked instead
        // of the relation itself.
        for (OrderItem child : orderItem.getChildItemList()) {
            if (child.isRelation()) {
                for (OrderItem relationChild : child.getChildItemList()) {
                    // An empty slot of an optional relation instance has nothing to configure.
                    if (relationChild == null) {
                        continue;
                    }
                    // Each child is matched to its menu item by code; a code the store lacks is
                    // logged and that branch is skipped rather than failing.
                    MenuItem subItem = store.getItemByCode(relationChild.getCode());
                    if (subItem == null) {
                        Log.e("Order", "Unable to find menu item for code " + relationChild.getCode());
                    } else {
                        findConfigurableItems(store, relationChild, subItem, result, previouslyRelation, false);
                    }
                }
            } else {
                MenuItem subItem = store.getItemByCode(child.getCode());
                if (subItem == null) {
                    Log.e("Order", "Unable to find menu item for code " + child.getCode());
                } else {
                    findConfigurableItems(store, child, subItem, result, previouslyRelation, false);
                }
            }
        }
    }

    /**
     * Receives the result of an add attempt; exactly one method is called per attempt.
     */
    public interface AddOrderItemCallback {
        /**
         * True after an item or coupon passes the configuration check; false when canAdd refused
         * the item and it was added unchecked.
         */
        void onItemAdded(boolean hurryUpAndProceedToCheckout);

        void onItemNeedsConfiguration();

        void onError(String message);
    }
}

/*
 * Models a customer's order at one store as a list of sub-orders, where only the last one, while
 * its status is NEW, accepts new items; earlier ones are only read for counts and coupons. Each
 * server call through SnappyRESTClient returns a fresh OrderREST, which copy merges into this
 * instance, so callers keep one object whose state is replaced in place. Adding items or coupons
 * is refused once orderStatus leaves UNPAID. clean resets the order after payment or when the
 * server reports it closed. The table number follows the beacon manager's closest table until it
 * is set by hand or an orderId exists.
 */
package io.dalvimex.snappy.client.model.order;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.SnappyAddress;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.shoppingcart.CheckoutREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class OrderREST {
    private static final String ANDROID_DEVICE_TYPE = "ANDROID";
    public String orderNotes;
    /**
     * The total comes from the server through copy and is reset to 0 by clean; nothing here
     * computes it.
     */
    public double subTotal = 0;
    public String deviceType = ANDROID_DEVICE_TYPE;
    /**
     * Promotions the server applied; getBonus scans this list for the first bonus item.
     */
    @NonNull private List<OrderItem> appliedPromotionList = new ArrayList<>();
    /**
     * Sub-orders in submission order; the last one is the editable cart while its status is NEW.
     */
    @NonNull private List<SubOrder> subOrderList = new ArrayList<>();
    @Nullable private String customerId;
    private String storeId;
    @Nullable private Recommendation recommendation;
    @Nullable private String orderId;
    @Nullable private Date createTime;
    @Nullable private String billId;
    /**
     * -1 means no table; otherwise it holds the beacon manager's closest table or a value set by
     * hand.
     */
    private int tableNo = -1;
    @Nullable private String server;

    /**
     * Only UNPAID passes sanityCheckForModify and the status check in the public
     * ensureActiveSubOrder.
     */
    @NonNull private ORDER_STATUS orderStatus = ORDER_STATUS.UNPAID;
    private String deviceToken;
    private boolean hasError = false;
    @Nullable private ORDER_TYPE orderType = null;
    @Nullable private SnappyAddress deliveryAddress;
    @Nullable private String telephone;
    @Nullable private String customerName;
    @Nullable private String deliveryMessage;
    @Nullable private String scheduledTime;
    private DELIVERY_STATUS deliveryStatus = DELIVERY_STATUS.NOT_SUPPORTED;
    /**
     * Marked transient so serialization that honours the modifier skips it; while true, getTableNo
     * stops asking the beacon manager.
     */
    private transient boolean tableManuallySet = false;

    public OrderREST() { }

    /**
     * Starts with one empty NEW sub-order so items can be added at once. A non-numeric storeId
     * makes Integer.parseInt throw, and the catch sets tableNo to -1; any failure from the beacon
     * manager ends up there too.
     */
    public OrderREST(String storeId, @Nullable String customerId, String deviceToken) {
        this.storeId = storeId;
        this.customerId = customerId;
        subOrderList.add(new SubOrder());
        this.deviceToken = deviceToken;
        try {
            int closestTable = SnappySingleton.getBeaconManager().getClosestTableForStore(Integer.parseInt(storeId));
            tableNo = closestTable;
        } catch (Exception e) {
            tableNo = -1;
        }
    }

    /**
     * Resets to an empty UNPAID cart for the same store; storeId, customerId, deviceToken and
     * deviceType are kept. subOrderList is replaced with a new list, while appliedPromotionList is
     * cleared in place.
     */
    private void clean() {
        subOrderList = new ArrayList<>();
        subOrderList.add(new SubOrder());
        appliedPromotionList.clear();
        createTime = null;
        subTotal = 0;
        orderId = null;
        billId = null;
        try {
            int closestTable = SnappySingleton.getBeaconManager().getClosestTableForStore(Integer.parseInt(storeId));
            tableNo = closestTable;
        } catch (Exception e) {
            tableNo = -1;
        }
        server = null;
        orderStatus = ORDER_STATUS.UNPAID;
        recommendation = null;
        hasError = false;
        orderType = null;
        deliveryAddress = null;
        telephone = null;
        customerName = null;
        deliveryStatus = DELIVERY_STATUS.NOT_SUPPORTED;
        deliveryMessage = null;
        tableManuallySet = false;
        scheduledTime = null;
        orderNotes= null;
    }

    /**
     * Takes the server state from other by plain assignment, so both objects then hold the same
     * list instances. With ignoreIdFields true, ids, store, create time, table, server, status,
     * order type and scheduled time stay as they are; getShoppingCartView uses that, while
     * updateFromServer and submitOrder copy everything.
     */
    public void copy(OrderREST other, boolean ignoreIdFields) {
        hasError = other.hasError;
        subTotal = other.subTotal;
        subOrderList = other.subOrderList;
        recommendation = other.recommendation;
        telephone = other.telephone;
        customerName =other.customerName;
        deliveryStatus = other.deliveryStatus;
        deliveryAddress = other.deliveryAddress;
        deliveryMessage = other.deliveryMessage;
        appliedPromotionList = other.appliedPromotionList;
        orderNotes = other.orderNotes;
        if (!ignoreIdFields) {
            customerId = other.customerId;
            storeId = other.storeId;
            createTime = other.createTime;
            orderId = other.orderId;
            billId = other.billId;
            tableNo = other.tableNo;
            server = other.server;
            orderStatus = other.orderStatus;
            orderType = other.orderType;
            scheduledTime = other.scheduledTime;
        }
    }

    @Nullable
    public String getOrderId() {
        return orderId;
    }

    /**
     * Does nothing unless the order is UNPAID. A given sub-order is appended when none is active,
     * or replaces the active last entry when forceReplace is true; otherwise the existing active
     * one stays. With null, a new empty sub-order is appended only when none is active. Example:
     * [SUBMITTED] plus a non-null argument gives [SUBMITTED, argument].
     */
    public void ensureActiveSubOrder(SubOrder newSubOrderToSet, boolean forceReplace) {
        if (orderStatus != ORDER_STATUS.UNPAID) {
            return;
        }
        SubOrder orderItems = getActiveSubOrder();
        if (newSubOrderToSet != null) {
            if (orderItems == null) {
                subOrderList.add(newSubOrderToSet);
            }
            else if (forceReplace) {
                subOrderList.remove(subOrderList.size() - 1);
                subOrderList.add(newSubOrderToSet);
            }
        }
        else if (orderItems == null) {
            subOrderList.add(new SubOrder());
        }
    }

    @NonNull
    private SubOrder ensureActiveSubOrder() {
        SubOrder orderItems = getActiveSubOrder();
        if (orderItems == null) {
            orderItems = new SubOrder();
            subOrderList.add(orderItems);
        }
        return orderItems;
    }

    @Nullable
    public SubOrder getActiveSubOrder() {
        if (!subOrderList.isEmpty()) {
            SubOrder lastSubOrder = subOrderList.get(subOrderList.size() - 1);
            if (lastSubOrder.orderStatus == SubOrder.SUBORDER_STATUS.NEW) {
                return lastSubOrder;
            }
        }
        return null;
    }

    /**
     * Refreshes the cart from the server. The local NEW sub-order is captured first because copy
     * replaces subOrderList with the server's list, which would otherwise drop items not yet sent.
     */
    public void getShoppingCartView(Activity activity, final AsyncTaskCallback<OrderREST> successCallback, AsyncTaskCallback<ErrorREST> errorCallback, final AsyncTaskCallback<OrderREST> closedCallback) {
        SnappyRESTClient.getShoppingCartView(activity, this,
                new AsyncTaskCallback<OrderREST>() {
                    @Override
                    public void onCallback(OrderREST result) {
                        SubOrder newOrder = getActiveSubOrder();

                        // For an open order, the server state is merged while local ids and status
                        // are kept, and the captured sub-order is reattached only when the
                        // server's last entry is not NEW.
                        if (result.orderStatus != ORDER_STATUS.ARCHIVED && result.orderStatus != ORDER_STATUS.COMPLETED) {
                            copy(result, true);
                            ensureActiveSubOrder(newOrder, false);
                            successCallback.onCallback(OrderREST.this);
                        }
                        else {
                            // A closed order (ARCHIVED or COMPLETED) is discarded. clean would
                            // wipe customerId, so it is saved and restored, and any unsent items
                            // move into a fresh sub-order for the next order.
                            String customerId = OrderREST.this.customerId;
                            clean();
                            OrderREST.this.customerId = customerId;
                            if (newOrder != null) {
                                ensureActiveSubOrder().getOrderItems().addAll(newOrder.getOrderItems());
                            }
                            closedCallback.onCallback(OrderREST.this);
                        }
                    }
                }, errorCallback);
    }

    public void updateFromServer(Context context, UserREST user, final AsyncTaskCallback<OrderREST> successCallback, AsyncTaskCallback<ErrorREST> errorCallback) {
        // Requires an orderId; without one, no request is made and the error callback gets an
        // ErrorREST carrying status code 200.
        if (orderId != null) {
            SnappyRESTClient.updateOrderFromServer(context, user, this, new AsyncTaskCallback<OrderREST>() {
                @Override
                public void onCallback(OrderREST result) {
                    copy(result, false);
                    successCallback.onCallback(OrderREST.this);
                }
            }, errorCallback);
        }
        else {
            Log.e("Order", "Cannot update an order with no orderId");
            errorCallback.onCallback(new ErrorREST(null, "No order id available", 200));
        }
    }

    public void getCheckoutView(Context context, final SnappyRequestCallback<CheckoutREST> callback) {
        SnappyRESTClient.getBillView(context, this, callback);
    }

    /**
     * On success the order is reset through completeOrder before the caller's callback runs, so
     * that callback sees an empty cart; errors pass straight through and leave the order
     * unchanged.
     */
    public void payOrder(@NonNull final Context context, @NonNull PayREST payObject, @NonNull final SnappyRequestCallback<PayResponseREST> callback) {
        SnappyRESTClient.payOrder(context, payObject, new SnappyRequestCallback<PayResponseREST>() {
            @Override
            public void onSuccess(@Nullable PayResponseREST response, @Nullable Header[] headers, int statusCode) {
                completeOrder(context);
                callback.onSuccess(response, headers, statusCode);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                callback.onError(error);
            }
        });
    }

    public void submitOrder(final Activity activity, final AsyncTaskCallback<OrderREST> successCallback, final AsyncTaskCallback<ErrorREST> errorCallback) {
        getTableNo(); //Call this to ensure tableNo is valid, this will ping for closest table if table is not manually set
        SnappyRESTClient.submitDineInOrder(activity, this, new AsyncTaskCallback<OrderREST>() {
            @Override
            public void onCallback(OrderREST result) {
                // Merges everything, including the new orderId. For an order with no customerId,
                // that id is saved in preferences under the storeId. ensureActiveSubOrder then
                // adds an empty sub-order when the server's last entry is no longer NEW, so the
                // next items have a cart.
                copy(result, false);
                if (customerId == null) {
                    PreferenceUtils.setOrderId(activity, storeId, orderId);
                }
                ensureActiveSubOrder(null, false);
                // The callback receives the server's object rather than this instance, unlike the
                // other request methods here.
                successCallback.onCallback(result);
            }
        }, errorCallback);
    }

    /**
     * Clears the orderId stored for this store, then resets the order.
     */
    private void completeOrder(Context context) {
        PreferenceUtils.setOrderId(context, storeId, null);
        clean();
    }

    /**
     * DINE_IN, ORDER_AHEAD and a null type all count as not takeout.
     */
    public boolean isTakeout() {
        return orderType == ORDER_TYPE.PICKUP || orderType == ORDER_TYPE.DELIVERY;
    }

    /**
     * Merges into the first line that OrderItem.equals matches, adding the new quantity to it;
     * otherwise appends the item. Does nothing when the order is not UNPAID or no NEW sub-order
     * exists. Example: a line with quantity 2 plus an equal item with quantity 3 leaves one line
     * with quantity 5.
     */
    public void addOrderItem(OrderItem orderItem) {
        if (!sanityCheckForModify("add")) {
            return;
        }
        SubOrder activeOrder = getActiveSubOrder();
        if (activeOrder == null) {
            return;
        }

        boolean alreadyExist = false;
        for (OrderItem inCartOrderItem : activeOrder.getOrderItems()) {
            if (inCartOrderItem.equals(orderItem)) {
                alreadyExist = true;
                inCartOrderItem.addQuantity(orderItem.getQuantity());
                break;
            }
        }
        if (!alreadyExist) {
            activeOrder.getOrderItems().add(orderItem);
        }
    }

    public void addCoupon(OrderCouponItem couponItem) {
        if (!sanityCheckForModify("add")) {
            return;
        }
        SubOrder activeOrder = getActiveSubOrder();
        if (activeOrder == null) {
            return;
        }
        activeOrder.addCoupon(couponItem);
    }

    /**
     * Appends every item as it is, without the merging addOrderItem does, so equal items can end
     * up as separate lines.
     */
    public void addOrderItems(@NonNull Collection<OrderItem> orderItemCollection) {
        if (!sanityCheckForModify("add")) {
            return;
        }
        SubOrder activeOrder = getActiveSubOrder();
        if (activeOrder == null) {
            return;
        }
        activeOrder.getOrderItems().addAll(orderItemCollection);
    }

    /**
     * Logs and returns false for every status except UNPAID; the operation text only shapes the
     * log message.
     */
    private boolean sanityCheckForModify(String operation) {
        if (orderStatus != ORDER_STATUS.UNPAID) {
            Log.e("Order", "Attempting to " + operation + " to readonly order. Should start a new order");
            return false;
        }
        return true;
    }

    public void setDeliveryAddress(@Nullable SnappyAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public void setTelephone(@Nullable String telephone) {
        this.telephone = telephone;
    }

    public void setCustomerName(@Nullable String customerName) {
        this.customerName = customerName;
    }

    public void setScheduledTime(@Nullable String scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    /**
     * Queries the beacon manager again on each call until the table is set by hand or an orderId
     * exists, then returns the stored value. Unlike the constructor and clean, this lookup catches
     * no exception.
     */
    public int getTableNo() {
        if (!tableManuallySet && Utils.isEmpty(orderId)) {
            int closestTable = SnappySingleton.getBeaconManager().getClosestTableForStore(storeId);
            tableNo = closestTable;
        }
        return tableNo;
    }

    /**
     * A change is allowed when the type is not DINE_IN, when there is no orderId, or when the
     * order has zero items; it is refused only for a dine-in order that has an id and items.
     */
    private boolean canChangeOrder() {
        return orderType != ORDER_TYPE.DINE_IN || TextUtils.isEmpty(orderId) || getItemCount() == 0;
    }

    /**
     * A table of 0 or more makes the order DINE_IN; a negative table turns DINE_IN into
     * ORDER_AHEAD and leaves other types alone. The value is then pinned, so getTableNo stops
     * using beacons. Example: table 5 on a PICKUP order gives DINE_IN at table 5.
     */
    public void setTableNumberManually(int tableNo) {
        if (!canChangeOrder()) {
            return;
        }
        if (tableNo >= 0) {
            setOrderType(ORDER_TYPE.DINE_IN);
        }
        else {
            if (getOrderType() == ORDER_TYPE.DINE_IN) {
                setOrderType(ORDER_TYPE.ORDER_AHEAD);
            }
        }
        this.tableManuallySet = true;
        this.tableNo = tableNo;
    }

    public boolean isTableManuallySet() {
        return tableManuallySet;
    }

    /**
     * Returns true or throws with the localized dine_in_only text when a dine-in-only menu item
     * goes into a pickup or delivery order.
     */
    public boolean canAdd(@NonNull Context context, @NonNull MenuItem menuItem) throws Exception {
        if (isTakeout() && menuItem.saleType == MenuItem.SALE_TYPE.DINE_IN) {
            throw new Exception(context.getResources().getString(R.string.dine_in_only));
        }
        return true;
    }

    /**
     * Returns the first coupon of the earliest sub-order that has any, whatever that sub-order's
     * status.
     */
    @Nullable
    public OrderCouponItem getCoupon() {
        for (SubOrder subOrder : subOrderList) {
            if (!subOrder.coupons.isEmpty()) {
                return subOrder.coupons.get(0);
            }
        }
        return null;
    }

    @NonNull
    public List<SubOrder> getSubOrderList() {
        return subOrderList;
    }

    public void setOrderType(@Nullable ORDER_TYPE orderType) {
        this.orderType = orderType;
    }

    @Nullable
    public ORDER_TYPE getOrderType() {
        return orderType;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public DELIVERY_STATUS getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setOrderId(@Nullable String orderId) {
        this.orderId = orderId;
    }

    public String getStoreId() {
        return storeId;
    }

    @NonNull
    public List<OrderItem> getAppliedPromotionList() {
        return appliedPromotionList;
    }

    @Nullable
    public OrderItem getBonus() {
        for (OrderItem item : this.appliedPromotionList) {
            if (item.isBonus()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches only the active sub-order and returns the removed line's former index, or -1 when
     * nothing matched or no sub-order is active. uuid must be non-null because equals is called on
     * it.
     */
    public int removeItemWithUuid(String uuid) {
        SubOrder activeOrder = getActiveSubOrder();
        if (activeOrder != null) {
            for (int i = 0; i < activeOrder.getOrderItems().size(); i++) {
                String other_uuid = activeOrder.getOrderItems().get(i).getUuid();
                if (uuid.equals(other_uuid)) {
                    activeOrder.getOrderItems().remove(i);
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean hasError() {
        return hasError;
    }

    /**
     * Sums the quantities for the code over every sub-order except cancelled ones; unlike
     * getItemCount, it ignores coupons and still counts cancelled items inside a live sub-order.
     */
    public int getCountOfItem(@NonNull String itemCode) {
        int count = 0;
        for (SubOrder orderItems : subOrderList) {
            if (orderItems.getOrderStatus() != SubOrder.SUBORDER_STATUS.CANCELLED) {
                for (OrderItem item : orderItems.getOrderItems()) {
                    if (itemCode.equals(item.getCode())) {
                        count += item.getQuantity();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Same sum, limited to the active sub-order; 0 when none is active.
     */
    public int getCountOfItemInNew(@NonNull String itemCode) {
        SubOrder orderItems = getActiveSubOrder();
        if (orderItems == null) {
            return 0;
        }
        int count = 0;
        for (OrderItem item : orderItems.getOrderItems()) {
            if (itemCode.equals(item.getCode())) {
                count += item.getQuantity();
            }
        }
        return count;
    }

    /**
     * Counts units, not lines: coupon quantities plus the quantities of non-cancelled items,
     * across non-cancelled sub-orders. Example: a submitted sub-order with items of quantity 1 and
     * 3, plus a NEW one holding one coupon of quantity 1, gives 5.
     */
    public int getItemCount() {
        int count = 0;
        for (SubOrder orderItems : subOrderList) {
            if (orderItems.getOrderStatus() != SubOrder.SUBORDER_STATUS.CANCELLED) {
                for (OrderCouponItem orderCouponItem : orderItems.coupons) {
                    count += orderCouponItem.getQuantity();
                }
                for (OrderItem item : orderItems.getOrderItems()) {
                    if (item.status != OrderItem.ORDER_ITEM_STATUS.CANCELLED) {
                        count += item.getQuantity();
                    }
                }
            }
        }
        return count;
    }

    public boolean contains(String itemCode) {
        return getCountOfItem(itemCode) > 0;
    }

    @Nullable
    public String getDeliveryMessage() {
        return deliveryMessage;
    }

    /**
     * Scans the active sub-order from the end so the newest matching line is hit; a quantity above
     * 1 drops by one, otherwise the line is removed. Returns false when nothing matched or no
     * sub-order is active.
     */
    public boolean deleteLastItem(@NonNull MenuItem itemIn) {
        SubOrder orderItems = getActiveSubOrder();
        if (orderItems != null) {
            for (int i = orderItems.getOrderItems().size() - 1; i >= 0; --i) {
                OrderItem item = orderItems.getOrderItems().get(i);
                if (itemIn.code.equals(item.getCode())) {
                    int quantity = item.getQuantity();
                    if (quantity > 1) {
                        item.setQuantity(quantity - 1);
                    }
                    else {
                        orderItems.getOrderItems().remove(i);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts lines, not quantities: true only when two or more separate lines in the active
     * sub-order share the item's code.
     */
    public boolean hasMultipleItemsInNewSubOrder(@NonNull MenuItem itemIn) {
        SubOrder orderItems = getActiveSubOrder();
        if (orderItems != null) {
            int count = 0;
            for (int i = orderItems.getOrderItems().size() - 1; i >= 0; --i) {
                OrderItem item = orderItems.getOrderItems().get(i);
                if (itemIn.code.equals(item.getCode())) {
                    ++count;
                }
            }
            return count > 1;
        }
        return false;
    }

    @NonNull
    public ORDER_STATUS getOrderStatus() {
        return orderStatus;
    }

    /**
     * Clears only the active sub-order's coupons; coupons in earlier sub-orders stay, so getCoupon
     * can still return one.
     */
    public boolean removeCoupon() {
        SubOrder orderItems = getActiveSubOrder();
        if (orderItems != null && !orderItems.coupons.isEmpty()) {
            orderItems.coupons.clear();
            return true;
        }
        return false;
    }

    public boolean hasNewCoupon() {
        SubOrder orderItems = getActiveSubOrder();
        return orderItems != null && !orderItems.coupons.isEmpty();
    }

    public enum ORDER_TYPE {
        DELIVERY, PICKUP, DINE_IN, ORDER_AHEAD
    }

    /**
     * Only UNPAID allows edits; ARCHIVED and COMPLETED make getShoppingCartView start a fresh
     * order.
     */
    public enum ORDER_STATUS {
        PAID, UNPAID, ARCHIVED, PAY_REQUEST, COMPLETED
    }

    public enum DELIVERY_STATUS {
        NOT_SUPPORTED, BELOW_MINIMUM, ELIGIBLE
    }
}

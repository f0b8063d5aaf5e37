package io.dalvimex.snappy.client.model.order;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-order is a set of order items submitted together.
 * <p>
 * For example, a customer in a store can add items to the current
 * subOrder, submit it, then add a new set of items in a new subOrder.
 * Only the last subOrder, while still NEW, can be modified.
 */
public class SubOrder {
    /**
     * Only a NEW sub-order in the last position counts as active in OrderREST.
     */
    public SUBORDER_STATUS orderStatus = SUBORDER_STATUS.NEW;
    @NonNull public List<OrderItem> orderItemList = new ArrayList<>();
    @NonNull public List<OrderCouponItem> coupons = new ArrayList<>();

    @NonNull
    public List<OrderItem> getOrderItems() {
        return orderItemList;
    }

    public SUBORDER_STATUS getOrderStatus() {
        return orderStatus;
    }

    /**
     * Removes the first item equal to the given one by OrderItem.equals, not necessarily the same
     * instance.
     */
    public void deleteOrderItem(OrderItem orderItemToDelete) {
        orderItemList.remove(orderItemToDelete);
    }

    public void addCoupon(@NonNull OrderCouponItem coupon) {
        this.coupons.add(coupon);
    }

    public enum SUBORDER_STATUS {
        NEW, SUBMITTED, IN_PROCESS, ACCEPTED, ARCHIVED, CANCELLED
    }

}

/*
 * Exercises the cart rules: merging equal items into one line while counting quantities, refusing
 * dine-in-only items for a pickup order, and allowing one coupon per cart. Menu items, the store
 * and coupons are built from small JSON strings with Gson. Outcome records each OrderUtils
 * callback in order, so a test can compare the whole sequence with the expected messages.
 */
package io.dalvimex.snappy.client.model.order;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.OrderUtils;

/** The cart rules of OrderREST, OrderItem and OrderUtils. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    private final Gson gson = new Gson();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the store id and an empty hours list are given.
     */
    private final StoreREST store = gson.fromJson("{\"storeId\":\"9026\",\"hours\":[]}", StoreREST.class);

    /**
     * The name is set to the code, and saleType says where the item may be ordered; the tests use
     * ALL and DINE_IN.
     */
    private MenuItem item(String code, String saleType) {
        return gson.fromJson("{\"code\":\"" + code + "\",\"name\":\"" + code + "\",\"saleType\":\"" + saleType + "\"}", MenuItem.class);
    }

    /** Records what OrderUtils reports. */
    private static class Outcome implements OrderUtils.AddOrderItemCallback {
        final List<String> events = new ArrayList<>();
        public void onItemAdded(boolean proceed) { events.add("added"); }
        public void onItemNeedsConfiguration() { events.add("configure"); }
        /**
         * Error messages go into the same list as the other events, so a test sees where a refusal
         * came relative to a success.
         */
        public void onError(String message) { events.add(message); }
    }

    @Test
    public void equalItemsMergeAndCancelledLinesAreNotCounted() {
        OrderREST order = new OrderREST("9026", null, null);
        order.addOrderItem(new OrderItem(item("soup", "ALL"), 0));
        order.addOrderItem(new OrderItem(item("soup", "ALL"), 0));
        OrderItem tea = new OrderItem(item("tea", "ALL"), 0);
        order.addOrderItem(tea);

        // The two soup adds merge into one line, so there are two lines (soup and tea) but three
        // items: getCountOfItem and getItemCount count quantities, not lines.
        assertEquals(2, order.getActiveSubOrder().getOrderItems().size());
        assertEquals(2, order.getCountOfItem("soup"));
        assertEquals(3, order.getItemCount());

        // Cancelling tea after it was added drops getItemCount from 3 to 2 with no call on the
        // order, so the count is worked out from each line's status when asked.
        tea.status = OrderItem.ORDER_ITEM_STATUS.CANCELLED;
        assertEquals(2, order.getItemCount());
    }

    @Test
    public void takeoutRefusesDineInOnlyItems() {
        OrderREST order = new OrderREST("9026", null, null);
        order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
        Outcome outcome = new Outcome();

        OrderUtils.addMenuItemToOrder(context, store, order, item("wine", "DINE_IN"), outcome);
        OrderUtils.addMenuItemToOrder(context, store, order, item("bread", "ALL"), outcome);

        // The refusal arrives as onError with the dine_in_only text and nothing is added, while
        // the next item still goes in.
        assertEquals(List.of(context.getString(R.string.dine_in_only), "added"), outcome.events);
        assertEquals(0, order.getCountOfItem("wine"));
        assertEquals(1, order.getCountOfItem("bread"));
    }

    @Test
    public void aCartTakesOneCoupon() {
        OrderREST order = new OrderREST("9026", null, null);
        Outcome outcome = new Outcome();
        StoreCouponREST first = gson.fromJson("{\"code\":\"C1\",\"name\":\"Free tea\"}", StoreCouponREST.class);
        StoreCouponREST second = gson.fromJson("{\"code\":\"C2\",\"name\":\"Half off\"}", StoreCouponREST.class);

        // Three tries give three events: the first coupon is accepted, a second is refused with
        // one_coupon_per_cart, and adding the first again is refused with coupon_already_in_cart.
        OrderUtils.addCouponToOrder(context, store, order, first, outcome);
        OrderUtils.addCouponToOrder(context, store, order, second, outcome);
        OrderUtils.addCouponToOrder(context, store, order, first, outcome);

        assertEquals(List.of("added", context.getString(R.string.one_coupon_per_cart),
                context.getString(R.string.coupon_already_in_cart)), outcome.events);
        assertEquals("C1", order.getCoupon().code);
        // The accepted coupon counts as one item of the order.
        assertEquals(1, order.getItemCount());
    }
}

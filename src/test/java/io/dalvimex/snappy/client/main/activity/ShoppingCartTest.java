/*
 * Tests of the shopping cart screen, from editing lines to submitting a dine-in order and handling
 * what follows. Orders are built with OrderingTest's steps, and the totals are read from the
 * checkout amount after each change. Submitting needs a scanned table, asks for confirmation, and
 * waits for the blocking load to end; the order id then appears in SnappySingleton and in the cart
 * title. The tests also cover push messages about the order, a coupon added beforehand, a refused
 * table, and a guest who signs in at checkout and gets a first-order bonus.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.BonusActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.service.SnappyFirebaseMessagingService;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;

public class ShoppingCartTest extends OrderingTest {

    /**
     * Finds a child view in the holder bound at an adapter position.
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and this line
     * would then throw.
     */
    private static View row(RecyclerView lines, int position, int id) {
        return lines.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Reads the title of the latest dialog from the appcompat alertTitle view, so it works only
     * for appcompat alert dialogs.
     */
    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void dineInOrderAtTable12() {
        // The totals below fit A100, M210 and D500 costing 6.50, 18.50 and 7.00: 32.00 − 6.50 =
        // 25.50, and a second M210 adds 18.50 to reach 44.00.
        StoreHomeActivity home = storeHomeWith(true, "A100", "M210", "D500");
        ShoppingCartActivity cart = openCart(home);
        assertShown("$32.00", cart.findViewById(R.id.shopping_cart_checkout_amount));
        RecyclerView lines = cart.findViewById(R.id.new_item_container);
        assertEquals(3, lines.getAdapter().getItemCount());

        // Swipe the spring rolls open and delete them.
        click(row(lines, 0, R.id.order_item_surface_view));
        click(row(lines, 0, R.id.shopping_cart_order_delete));
        assertEquals(2, lines.getAdapter().getItemCount());
        assertShown("$25.50", cart.findViewById(R.id.shopping_cart_checkout_amount));

        // Edit the salmon bowl: two of them.
        click(row(lines, 0, R.id.shopping_cart_order_edit));
        OrderItemConfigurationActivity edit = next(OrderItemConfigurationActivity.class);
        click(edit.findViewById(R.id.add_remove_item_add_button));
        click(edit.findViewById(R.id.order_configuration_action_button));
        // The edited line comes back as an activity result, and the cart's total is then checked
        // against it.
        returnResult(cart, edit);
        assertShown("$44.00", cart.findViewById(R.id.shopping_cart_checkout_amount));

        // Scanning table 12 shows the table in the action bar and turns the checkout button into
        // submit.
        scanTable(cart, 12);
        assertShown(cart.getString(R.string.table, "12"), cart.findViewById(R.id.action_bar_cart_table));
        assertShown(cart.getString(R.string.submit), cart.findViewById(R.id.shopping_cart_checkout));
        // Submit asks for confirmation. Once the backend accepts the order, the cart shows the
        // order id in its title and the past items, and the button reads check out.
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        assertEquals(cart.getString(R.string.submit_order_title), dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        until("the order to be accepted", () -> !cart.isBlockLoading());
        String orderId = SnappySingleton.getOrder().getOrderId();
        assertShown(String.format(cart.getString(R.string.shopping_cart_title_existing_order), orderId), cart.findViewById(R.id.action_bar_cart_title));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.past_item_container).getVisibility());
        assertShown(cart.getString(R.string.check_out), cart.findViewById(R.id.shopping_cart_checkout));

        // The kitchen's answer comes as a push.
        SnappyFirebaseMessagingService push = Robolectric.setupService(SnappyFirebaseMessagingService.class);
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("category", "ORDER_ACCEPT").build());
        settle();
        assertEquals(cart.getString(R.string.order_accepted_title), dialogTitle());
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("category", "ORDER_REJECT").build());
        settle();
        assertEquals(cart.getString(R.string.order_canceled_title), dialogTitle());
        // The reject dialog is still showing when order-more is clicked on the cart below.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Order more: back to the menus.
        click(cart.findViewById(R.id.shopping_cart_order_more));
        returnResult(home, cart);
        next(MenuSelectionActivity.class);
    }

    /** A coupon in the cart takes its discount off; swiped away, the discount goes with it. */
    @Test
    public void aCouponInTheCart() {
        StoreHomeActivity home = storeHomeWith(true, "M210", "A100");
        // A one-element array lets the anonymous callback store the response it receives.
        StoreCouponREST[][] coupons = new StoreCouponREST[1][];
        SnappyRESTClient.getCouponsForUser(home, "9026", new SnappyRequestCallback<StoreCouponREST[]>() {
            @Override
            public void onSuccess(StoreCouponREST[] response, Header[] headers, int statusCode) {
                coupons[0] = response;
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                // Any error fails the test from inside the callback.
                throw new AssertionError(error.getMessage());
            }
        });
        until("the coupons", () -> coupons[0] != null);
        // The first coupon for member 9026 is put on the order before the cart opens, so the cart
        // shows it from the start: $25.00 − $5 = $20.00.
        OrderUtils.addCouponToOrder(home, SnappySingleton.getStore(), SnappySingleton.getOrder(), coupons[0][0], ADDED);
        ShoppingCartActivity cart = openCart(home);
        View coupon = cart.findViewById(R.id.coupon_container);
        assertEquals(View.VISIBLE, coupon.getVisibility());
        assertShown("$5 off your order", coupon.findViewById(R.id.coupon_name));
        assertShown("$20.00", cart.findViewById(R.id.shopping_cart_checkout_amount));

        // Like a line item, the coupon is swiped open before its delete button is clicked. Removal
        // does not happen at once, so the test waits for the view to go.
        click(coupon.findViewById(R.id.coupon_view));
        click(coupon.findViewById(R.id.coupon_delete));
        until("the coupon to go", () -> coupon.getVisibility() == View.GONE);
        assertShown("$25.00", cart.findViewById(R.id.shopping_cart_checkout_amount));
    }

    /** A refused submit (a table the store does not have) leaves checkout usable for another try. */
    @Test
    public void aRefusedSubmitCanBeTriedAgain() {
        ShoppingCartActivity cart = openCart(storeHomeWith(true, "M210"));
        // The backend refuses table 13 with a toast and the blocking load ends. The same cart can
        // then submit for table 12 and receive an order id.
        scanTable(cart, 13);
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        press(DialogInterface.BUTTON_POSITIVE);
        until("the refusal", () -> !cart.isBlockLoading());
        assertEquals("Table 13 does not exist", ShadowToast.getTextOfLatestToast());

        scanTable(cart, 12);
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        press(DialogInterface.BUTTON_POSITIVE);
        until("the order to be accepted", () -> SnappySingleton.getOrder().getOrderId() != null);
    }

    /** A guest signs in at checkout; the new member's first order comes with the bonus item. */
    @Test
    public void aFirstOrderShowsItsBonus() {
        ShoppingCartActivity cart = openCart(storeHomeWith(false, "M210"));
        scanTable(cart, 12);
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        // Checkout for a guest asks for a sign-in, which signInByMobile completes before the
        // submit confirmation is pressed.
        signInByMobile(cart, "6475550177");

        press(DialogInterface.BUTTON_POSITIVE);
        // The new member's first order opens BonusActivity showing a $4.00 item.
        BonusActivity bonus = next(BonusActivity.class);
        assertShown(bonus.getString(R.string.s_bonus_value, "$4.00"), bonus.findViewById(R.id.bonus_name));
        assertShown("On the house with your first order", bonus.findViewById(R.id.bonus_description));
        // Not a narrow strip: at least half as wide as the screen, so its text and OK have room.
        assertTrue(bonus.getWindow().getDecorView().getWidth() * 2 >= bonus.getResources().getDisplayMetrics().widthPixels);
        click(bonus.findViewById(R.id.bonus_ok));
        returnResult(cart, bonus);
        // OK returns to the cart, which now offers check out.
        assertTrue(bonus.isFinishing());
        assertShown(cart.getString(R.string.check_out), cart.findViewById(R.id.shopping_cart_checkout));
    }
}

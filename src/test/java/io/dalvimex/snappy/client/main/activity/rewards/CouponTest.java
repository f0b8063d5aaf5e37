/*
 * Drives the coupon screens: a coupon's details, adding it to the cart and the one-coupon-per-cart
 * rule. It also covers the code shown to the cashier, a coupon whose item needs configuration, and
 * a coupon from another store that asks for the store first. Results are read from
 * SnappySingleton's order and store.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static io.dalvimex.snappy.client.main.activity.rewards.RewardsScreens.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;

public class CouponTest extends AppTest {

    /** Taps the coupon in the rewards screen's list and opens its details. */
    private static CouponDetailsActivity details(RewardsActivity rewards, int row) {
        // row is a child index in the coupon list, so it must point to a row that is laid out.
        click(((RecyclerView) rewards.findViewById(R.id.coupon_rv)).getChildAt(row));
        return RewardsScreens.next(CouponDetailsActivity.class);
    }

    @Test
    public void couponToCartAndOnlyOne() {
        RewardsActivity rewards = RewardsScreens.openRewards(this);
        CouponDetailsActivity welcome = details(rewards, 0);
        View coupon = welcome.findViewById(R.id.coupon_item);
        assertEquals("$5 off your order", text(coupon, R.id.coupon_name));
        assertEquals("Save $5 on an order of $25 or more", text(coupon, R.id.coupon_details));
        // Each eligibility line ends with a newline, including the last one.
        assertEquals("For app members\nOrders of $25 or more\n", text(coupon, R.id.coupon_eligibility));
        click(welcome.findViewById(R.id.add_to_cart));
        RewardsScreens.next(ShoppingCartActivity.class);
        assertEquals("WELCOME5", SnappySingleton.getOrder().getCoupon().code);

        // The rewards screen opened at the start is reused, so the second coupon comes from the
        // same list after the cart has opened.
        CouponDetailsActivity tenOff = details(rewards, 1);
        click(tenOff.findViewById(R.id.add_to_cart));
        // A coupon is already in the cart, so the second one is refused with a toast, no screen
        // opens, and the first coupon stays.
        assertEquals("Only one coupon can be used per cart.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("WELCOME5", SnappySingleton.getOrder().getCoupon().code);
    }

    @Test
    public void couponQrForTheCashier() {
        CouponDetailsActivity welcome = details(RewardsScreens.openRewards(this), 0);
        click(welcome.findViewById(R.id.scan_at_store));
        PresentQRCodeDialog dialog = RewardsScreens.next(PresentQRCodeDialog.class);
        assertEquals("Show this code to the cashier", text(dialog, R.id.title));
        ImageView qr = dialog.findViewById(R.id.qr_code);
        // Waits until RewardsScreens.qrText can read text back from the dialog's image.
        until("the coupon's QR code", () -> RewardsScreens.qrText(qr) != null);
        // The code's text carries the customer id and a uuid formed from that id and the coupon
        // code.
        assertEquals("https://redeem.example/app/coupon/redeem?customerId=u1001&uuid=u1001-WELCOME5", RewardsScreens.qrText(qr));
    }

    @Test
    public void configurableCouponItemIsConfiguredFirst() {
        CouponDetailsActivity freeApp = details(RewardsScreens.openRewards(this), 2);
        click(freeApp.findViewById(R.id.add_to_cart));
        OrderItemConfigurationActivity configuration = RewardsScreens.next(OrderItemConfigurationActivity.class);
        // The option's label sits inside its toggle, so the label's parent is tapped to pick it.
        click((View) labelled(configuration.getWindow().getDecorView(), "Spring Rolls - $0.00").getParent());
        click(configuration.findViewById(R.id.order_configuration_action_button));
        returnResult(freeApp, configuration);
        RewardsScreens.next(ShoppingCartActivity.class);
        OrderCouponItem coupon = SnappySingleton.getOrder().getCoupon();
        assertEquals("FREEAPP", coupon.code);
        // The option picked in the configuration is stored two levels below the coupon's item, as
        // the first child of its first child.
        assertEquals("A100", coupon.orderItem.getChildItemList().get(0).getChildItemList().get(0).getCode());
    }

    /** The shown text view with exactly that text, or null. */
    private static TextView labelled(View view, String text) {
        // Searches depth-first, checking each view before its children and the children in index
        // order, so the first match found is returned. The loop's instanceof test skips children
        // for views that are not groups.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = labelled(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Adding a coupon from another store's rewards page asks for a store first. Picking the first
     * store listed makes store 9027 current and puts that store's coupon in the cart.
     */
    @Test
    public void otherStoresCouponPicksTheStore() {
        SystemTabActivity tabs = GroupRewardsTest.openGroupRewards(this);
        View midtown = GroupRewardsTest.storePage(tabs, 1);
        click(((RecyclerView) midtown.findViewById(R.id.coupon_rv)).getChildAt(0));
        CouponDetailsActivity coupon = RewardsScreens.next(CouponDetailsActivity.class);
        click(coupon.findViewById(R.id.add_to_cart));
        SelectStoreActivity select = RewardsScreens.next(SelectStoreActivity.class);
        RecyclerView stores = select.findViewById(R.id.store_list);
        until("the stores", () -> stores.getChildCount() > 0);
        // Two stores are offered, with the coupon's store first.
        assertEquals(2, stores.getAdapter().getItemCount());
        assertEquals("GoPlace Express Midtown", text(stores.getChildAt(0), R.id.store_card_name));
        click(stores.getChildAt(0).findViewById(R.id.store_card_container));
        returnResult(coupon, select);
        RewardsScreens.next(ShoppingCartActivity.class);
        assertEquals("9027", SnappySingleton.getStore().getStoreId());
        assertEquals("MIDTOWN3", SnappySingleton.getOrder().getCoupon().code);
    }
}

/*
 * Builds a paid order through the app's own order and payment calls. It then follows that order
 * through the store home's latest-order card, the paged order history and the order's detail
 * screen, including ordering again after one item has left the menu. addToOrder and payFor are
 * static so that other tests can reuse them. payFor waits until the store home shows the new order
 * before it returns the order's id.
 */
package io.dalvimex.snappy.client.main.activity.order_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.view.OrderHistoryTitledView;
import io.dalvimex.snappy.client.main.view.OrderPreviewCard;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyRequestCallback;

public class OrderHistoryTest extends AppTest {

    /** Puts these items in the order as the menu does, once the store home's menus have loaded. */
    public static void addToOrder(StoreHomeActivity home, String... codes) {
        // At least one code is needed because codes[0] is read. The wait ends once the order
        // exists and the store knows the first item, which is taken as the sign that the menus
        // have loaded.
        until("the menus", () -> SnappySingleton.getOrder() != null && SnappySingleton.getStore().getItemByCode(codes[0]) != null);
        StoreREST store = SnappySingleton.getStore();
        for (String code : codes) {
            // The callback fails the test when an item needs configuration or an error comes back,
            // so only items that can be added as they are may be passed. onItemAdded needs no
            // action.
            OrderUtils.addMenuItemToOrder(home, store, SnappySingleton.getOrder(), store.getItemByCode(code), new OrderUtils.AddOrderItemCallback() {
                @Override
                public void onItemAdded(boolean hurryUpAndProceedToCheckout) {
                }

                @Override
                public void onItemNeedsConfiguration() {
                    fail(code + " needs configuration");
                }

                @Override
                public void onError(String message) {
                    fail(message);
                }
            });
        }
    }

    /** Orders these items and pays with the saved card, as the cart's pay step does; the order's id. */
    static String payFor(StoreHomeActivity home, String... codes) {
        addToOrder(home, codes);
        OrderREST order = SnappySingleton.getOrder();
        // A one-slot array is used because the anonymous callback can only write a result through
        // an object that the captured variable refers to.
        String[] paid = new String[1];
        order.payOrder(home, new PayREST(0, "pm_100001", null, order, null, false), new SnappyRequestCallback<PayResponseREST>() {
            @Override
            public void onSuccess(@Nullable PayResponseREST response, @Nullable Header[] headers, int statusCode) {
                paid[0] = response.orderId;
            }

            @Override
            public void onError(ErrorREST error) {
                fail(error.getMessage());
            }
        });
        // Waits until onSuccess has stored the order id; onError fails the test instead.
        until("the payment", () -> paid[0] != null);
        // Back on the store home, which refreshes as it does on resume.
        home.onRefresh();
        OrderHistoryTitledView latest = home.findViewById(R.id.store_home_order_history_titled_view);
        // Returns only once the latest-order card shows this payment's id, so callers can read
        // that card right away.
        until("the latest order", () -> latest.getData() != null && paid[0].equals(latest.getData().orderId));
        return paid[0];
    }

    /**
     * Pays for two items and checks the store home's latest-order card. It then opens the history,
     * whose first page holds 10 of 17 orders with the new order at the top, and the order's detail
     * with its two items.
     */
    @Test
    public void latestOrderPagesAndDetails() {
        StoreHomeActivity home = launchSignedIn();
        String orderId = payFor(home, "A100", "M210");
        OrderHistoryTitledView latest = home.findViewById(R.id.store_home_order_history_titled_view);
        assertEquals(View.VISIBLE, latest.getVisibility());
        assertEquals("GoPlace Kitchen King West", ((TextView) latest.findViewById(R.id.store_name)).getText().toString());

        click(latest.findViewById(R.id.view_all));
        OrderHistoryActivity history = next(OrderHistoryActivity.class);
        until("the first page", () -> history.loadedCount == 10 && history.totalCount == 17);
        OrderPreviewCard first = history.orderHistoryList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.order_preview_card);
        assertEquals(orderId, first.getOrder().orderId);
        // Scrolling to the last row of the first page, position 9, makes the list load the other 7
        // orders.
        history.orderHistoryList.scrollToPosition(9);
        until("the second page", () -> history.loadedCount == 17);

        // The card for the order just paid was found before the scroll; tapping it opens that
        // order's detail.
        click(first);
        OrderHistoryDetailActivity detail = next(OrderHistoryDetailActivity.class);
        LinearLayout items = detail.findViewById(R.id.order_container);
        until("the order's items", () -> items.getChildCount() == 2);
        assertEquals("Order #" + orderId, ((CollapsingToolbarLayout) detail.findViewById(R.id.collapsing_tool_bar)).getTitle().toString());
        // The up arrow is drawn in the action bar's foreground colour.
        Toolbar bar = detail.findViewById(R.id.tool_bar);
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(detail, R.color.action_bar_foreground), PorterDuff.Mode.SRC_ATOP),
                bar.getNavigationIcon().getColorFilter());
    }

    /**
     * Pays for A100 and M210, then has the backend drop M210 from store 9026's menu. Ordering
     * again then adds A100 through its configuration screen and refuses M210 with a toast.
     */
    @Test
    public void orderAgainLeavesOutWhatLeftTheMenu() {
        StoreHomeActivity home = launchSignedIn();
        payFor(home, "A100", "M210");
        backend.dropMenuItem("9026", "M210");
        // Tapping the card's content opens the order's detail without going through the full
        // history.
        click(home.findViewById(R.id.store_home_order_history_titled_view).findViewById(R.id.content));
        OrderHistoryDetailActivity detail = next(OrderHistoryDetailActivity.class);
        LinearLayout items = detail.findViewById(R.id.order_container);
        until("the order's items", () -> items.getChildCount() == 2);

        click(items.getChildAt(0).findViewById(R.id.order_item_add_button));
        OrderItemConfigurationActivity configuration = next(OrderItemConfigurationActivity.class);
        // A100 is confirmed with the choices the configuration screen opens with.
        click(configuration.findViewById(R.id.order_configuration_action_button));
        returnResult(detail, configuration);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shopping_cart_bar).getVisibility());
        // The cart bar appears and counts one item, the A100 just confirmed.
        assertEquals(detail.getString(R.string.n_cart_items, 1), ((TextView) detail.findViewById(R.id.cart_total)).getText().toString());
        // That tap also had the changed menu reloaded (loadAllMenus may answer before a reload it
        // starts has ended, so the second tap waits for it).
        until("the changed menu", () -> SnappySingleton.getStore().getItemByCode("M210") == null);
        click(items.getChildAt(1).findViewById(R.id.order_item_add_button));
        until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(detail.getString(R.string.error_order_item_no_longer_valid_for_reorder), ShadowToast.getTextOfLatestToast());
        // The refused add starts no configuration screen.
        assertNull(shadowOf(app).peekNextStartedActivity());

        click(detail.findViewById(R.id.shopping_cart_bar));
        // The detail's result goes back to the store home, which then opens the cart.
        returnResult(home, detail);
        next(ShoppingCartActivity.class);
        OrderREST cart = SnappySingleton.getOrder();
        // Only A100 reached the cart; M210 was kept out.
        assertEquals(1, cart.getCountOfItem("A100"));
        assertEquals(0, cart.getCountOfItem("M210"));
    }
}

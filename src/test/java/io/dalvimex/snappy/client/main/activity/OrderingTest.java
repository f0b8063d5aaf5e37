package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.robolectric.shadows.ShadowDialog;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.util.OrderUtils;

/**
 * Steps of the ordering tests: items put in the order as the menu puts them, the cart opened from
 * the store home, a table scanned, a dialog answered.
 */
public abstract class OrderingTest extends AppTest {
    /** The store home once its menus have loaded, with these items in the order. */
    protected StoreHomeActivity storeHomeWith(boolean signedIn, String... codes) {
        StoreHomeActivity home = signedIn ? launchSignedIn() : launchToStoreHome();
        until("the menus to load", () -> SnappySingleton.getStore() != null && SnappySingleton.getOrder() != null
                && SnappySingleton.getStore().getItemByCode(codes[0]) != null);
        addItems(home, codes);
        return home;
    }

    /** Puts these items in the order, as the menu's add buttons do. */
    protected static void addItems(StoreHomeActivity home, String... codes) {
        for (String code : codes) {
            OrderUtils.addMenuItemToOrder(home, SnappySingleton.getStore(), SnappySingleton.getOrder(),
                    SnappySingleton.getStore().getItemByCode(code), ADDED);
        }
    }

    /** An item or coupon that goes in as it is. */
    protected static final OrderUtils.AddOrderItemCallback ADDED = new OrderUtils.AddOrderItemCallback() {
        @Override
        public void onItemAdded(boolean hurryUpAndProceedToCheckout) {
        }

        @Override
        public void onItemNeedsConfiguration() {
            fail("needs configuration");
        }

        @Override
        public void onError(String message) {
            fail(message);
        }
    };

    /** The cart as the store home's cart button opens it, once priced by the backend. */
    protected ShoppingCartActivity openCart(StoreHomeActivity home) {
        click(home.findViewById(R.id.store_home_shopping_cart_button));
        ShoppingCartActivity cart = next(ShoppingCartActivity.class);
        until("the cart to be priced", () -> !cart.isBlockLoading());
        return cart;
    }

    /** Sends the cart's dine-in order from table 12, as accepted at once. */
    protected ShoppingCartActivity submitAtTable12(ShoppingCartActivity cart) {
        scanTable(cart, 12);
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        press(DialogInterface.BUTTON_POSITIVE);
        until("the order to be accepted", () -> !cart.isBlockLoading() && SnappySingleton.getOrder().getOrderId() != null);
        return cart;
    }

    /** The bill, as the cart's check out opens it. */
    protected PayOrderActivity checkOut(ShoppingCartActivity cart) {
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        PayOrderActivity pay = next(PayOrderActivity.class);
        until("the bill", () -> !pay.isBlockLoading());
        return pay;
    }

    /** A finger's tap, which unlike performClick does nothing on a view that is not clickable. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** Presses a button of the dialog on screen. */
    protected static void press(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("a dialog on screen", dialog.isShowing());
        dialog.getButton(which).performClick();
        settle();
    }

    /** Scans a table's QR code from the cart's header, as the user does to be seated. */
    protected void scanTable(ShoppingCartActivity cart, int table) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(cart.findViewById(R.id.action_bar_cart_table));
        ScanStoreQRCodeActivity scan = next(ScanStoreQRCodeActivity.class);
        scan.handleResult(new Result("https://service-host.example/al/gp/scan/9026/" + table, null, null, BarcodeFormat.QR_CODE));
        returnResult(cart, scan);
    }

    /** Checks the bill's row with this label. */
    protected static void assertAmount(PayOrderActivity pay, int label, String amount) {
        ViewGroup rows = pay.findViewById(R.id.amount_container);
        String row = pay.getString(label) + ": ";
        for (int i = 0; i < rows.getChildCount(); i++) {
            String text = ((TextView) rows.getChildAt(i)).getText().toString();
            if (text.startsWith(row)) {
                assertEquals(row + amount, text);
                return;
            }
        }
        fail("no row " + row);
    }

    protected static void assertShown(String expected, View view) {
        assertEquals(expected, ((TextView) view).getText().toString());
    }
}

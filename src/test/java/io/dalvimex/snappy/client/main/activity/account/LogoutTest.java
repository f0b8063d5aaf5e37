/*
 * Checks that logging out clears the session. The store home is started by hand so the test keeps
 * its controller. An order is added, then the user logs out from the account screen and the home
 * is paused and resumed. The user and auth token must then be gone, the order empty, the
 * recent-order view and cart badge hidden, and the account screen must show its logged-out view.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static io.dalvimex.snappy.client.main.activity.order_history.OrderHistoryTest.addToOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.util.PreferenceUtils;

public class LogoutTest extends AppTest {

    @Test
    public void logoutForgetsTheUserAndTheOrder() {
        // As launchSignedIn, keeping the store home's controller to bring it back to the front.
        PreferenceUtils.setAuthToken(app, ALEX_TOKEN);
        // With a saved token, the splash screen starts the store home. The test waits until that
        // start is queued, then builds the home from the same intent.
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        until("the store home", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Keeping the controller lets the test pause and resume the home after logout.
        ActivityController<StoreHomeActivity> controller = Robolectric.buildActivity(StoreHomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        StoreHomeActivity home = controller.get();
        addToOrder(home, "A100", "M210");
        View recentOrder = home.findViewById(R.id.store_home_order_history_titled_view);
        // The recent-order view shows once the A100 and M210 order appears, so its later GONE
        // state proves logout cleared it.
        until("the recent order", () -> recentOrder.getVisibility() == View.VISIBLE);

        click(home.findViewById(R.id.store_home_user_icon));
        UserProfileActivity account = next(UserProfileActivity.class);
        click(account.findViewById(R.id.logout_container));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming logout finishes the account screen.
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(account.isFinishing());
        // Pausing and resuming the home runs its resume path again so its views reflect the
        // cleared session; settle lets that work finish.
        controller.pause().resume();
        settle();

        assertNull(SnappySingleton.getUser());
        assertNull(PreferenceUtils.getAuthToken(app));
        assertEquals(0, SnappySingleton.getOrder().getItemCount());
        assertEquals(View.GONE, recentOrder.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.store_home_cart_badge).getVisibility());
        // Opening the account screen again shows the logged-out view instead of the profile.
        click(home.findViewById(R.id.store_home_user_icon));
        UserProfileActivity signedOut = next(UserProfileActivity.class);
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.system_account_logged_out_view).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.system_account_logged_in_view).getVisibility());
    }
}

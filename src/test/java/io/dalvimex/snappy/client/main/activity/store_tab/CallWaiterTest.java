/*
 * Exercises the call-for-service control on the store home and in the menu's action bar. With no
 * table known, pressing it prompts, the positive answer opens the table scanner, and a scanned
 * table link places the call. The button then reads as cancel, and a second press cancels. A
 * further call prompts with a different message. After the backend answers the calls, a push
 * message in the complete-service category brings a dialog and resets the button. A guest signs in
 * first, and a code from store 9027 is then rejected with a toast.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.service.SnappyFirebaseMessagingService;
import io.dalvimex.snappy.util.AppConstants;

public class CallWaiterTest extends AppTest {

    /**
     * The button is usable only once it has a label and is enabled, so callers wait here before
     * reading or clicking it.
     */
    private static Button serviceButton(StoreHomeActivity home) {
        Button button = home.findViewById(R.id.store_home_service);
        until("the service status", () -> button.getText().length() > 0 && button.isEnabled());
        return button;
    }

    /** Answers the latest dialog with its positive button. */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects, such as opening the scanner, are given a chance to run before the
        // caller goes on.
        settle();
    }

    /** The message of the dialog the app brings up next (the service button asks the backend first). */
    private static String prompt() {
        // The latest dialog must also be showing. An earlier dialog that has been dismissed can
        // still be the latest one until a new dialog appears.
        until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The scanner reads the table's QR code and hands its result to the app. */
    private void scanTable(Activity caller, String code) {
        // The scanner has to be the next started activity. Its Result carries only the text and
        // the QR format, with no raw bytes or points.
        ScanStoreQRCodeActivity scanner = next(ScanStoreQRCodeActivity.class);
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // The scanner's result goes back to the activity that started it, which then acts on the
        // scanned link.
        returnResultOf(caller, scanner);
    }

    @Test
    public void callAtATableCancelAndGetTheAnswer() {
        StoreHomeActivity home = launchSignedIn();
        Button service = serviceButton(home);
        assertEquals(home.getString(R.string.call_for_service_button), service.getText().toString());

        click(service);
        assertEquals(home.getString(R.string.error_call_for_service_no_table), prompt());
        yes();
        // The link names store 9026, the same store as the home, and table 12.
        scanTable(home, "https://service-host.example/al/gp/scan/9026/12");
        until("the call", () -> service.getText().toString().equals(home.getString(R.string.cancel_call_for_service)));
        assertEquals(home.getString(R.string.call_for_service_success), ShadowToast.getTextOfLatestToast());

        click(service);
        until("the cancel", () -> service.getText().toString().equals(home.getString(R.string.call_for_service_button)));
        assertEquals(home.getString(R.string.cancel_call_for_service_success), ShadowToast.getTextOfLatestToast());

        click(service);
        // With the table now known, the prompt is the plain call message instead of the no-table
        // error.
        assertEquals(home.getString(R.string.call_for_service_message), prompt());
        yes();
        until("the second call", () -> service.getText().toString().equals(home.getString(R.string.cancel_call_for_service)));

        backend.answerServiceCalls("9026");
        // The service is built by Robolectric and its onMessageReceived is called directly with a
        // message holding only the category.
        Robolectric.setupService(SnappyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("fcm@example")
                .addData("category", AppConstants.EVENT_CATEGORY_COMPLETE_SERVICE_REQUEST).build());
        assertEquals(home.getString(R.string.call_for_service_notification_body), prompt());
        until("the button after the answer", () -> service.getText().toString().equals(home.getString(R.string.call_for_service_button)));
    }

    @Test
    public void callFromTheMenu() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        StoreMenuActivity menu = openFirstMenu(home);
        // In the menu the control lives in the action bar's custom view, not in the activity
        // layout.
        View service = menu.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_store_home_service);
        until("the service button", service::isShown);

        click(service);
        // The first prompt is accepted without reading its text.
        yes();
        scanTable(menu, "https://service-host.example/al/gp/scan/9026/12");
        assertEquals(menu.getString(R.string.call_for_service_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGuestSignsInFirstThenScansAnotherStoresCode() {
        StoreHomeActivity home = launchToStoreHome();
        click(serviceButton(home));
        // The service press asks a guest to sign in first; signing in by mobile lets the call go
        // on to its next dialog.
        signInByMobile(home, "4165550101");

        until("the call to go on", () -> ShadowDialog.getLatestDialog() != null);
        yes();
        // The scanned code names store 9027 while the home shows 9026, so the call is refused with
        // the wrong-store toast.
        scanTable(home, "https://service-host.example/al/gp/scan/9027/12");
        assertEquals(home.getString(R.string.error_wrong_store_qrcode), ShadowToast.getTextOfLatestToast());
    }
}

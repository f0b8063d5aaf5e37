/*
 * Tests the account screen of a signed-in member: its profile lines, its referral count, and each
 * entry opening its own screen. Before launch, a second mobile number signs up through the login
 * request and validate endpoints with the member's refer code, so the count reads 1. The text
 * helper is shared with EditProfileTest.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.payment.PaymentListActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class AccountHubTest extends AppTest {

    @Test
    public void showsTheMemberAndOpensItsEntries() throws Exception {
        // A friend signs up on another phone with Alex's referral code.
        post("/v1/cp/customer/login/request", "{\"mobileNumber\":\"4165550177\",\"referCode\":\"ALEX1001\"}");
        // The validation code is read from the test backend for that number. The login request
        // above must come first so that a code exists.
        post("/v1/cp/customer/login/validate", "{\"mobileNumber\":\"4165550177\",\"validationCode\":\"" + backend.lastCode("4165550177") + "\"}");

        StoreHomeActivity home = launchSignedIn();
        click(home.findViewById(R.id.store_home_user_icon));
        UserProfileActivity account = next(UserProfileActivity.class);
        assertEquals("Alex Martin", text(account, R.id.account_main_profile_line1));
        assertEquals("4165550101", text(account, R.id.account_main_profile_line2));
        assertEquals(View.VISIBLE, account.findViewById(R.id.refer_count_container).getVisibility());
        // One signup with the code gives a count of 1 in the account_refer_count string.
        assertEquals(account.getString(R.string.account_refer_count, 1), text(account, R.id.account_refer_count));

        click(account.findViewById(R.id.qr_container));
        // Each entry is clicked on the same account screen; next returns the screen it started,
        // and that screen must not be finishing.
        assertFalse(next(QRCodeActivity.class).isFinishing());
        click(account.findViewById(R.id.payment_container));
        assertFalse(next(PaymentListActivity.class).isFinishing());
        click(account.findViewById(R.id.account_edit));
        assertEquals("Alex", text(next(EditUserProfileActivity.class), R.id.account_profile_first_name));
        click(account.findViewById(R.id.settings_container));
        assertFalse(next(SettingsActivity.class).isFinishing());
        click(account.findViewById(R.id.legal_container));
        assertFalse(next(LegalActivity.class).isFinishing());

        click(account.findViewById(R.id.account_back));
        assertTrue(account.isFinishing());
    }

    /**
     * Package-visible so the other account tests can reuse it. Throws ClassCastException if the
     * view is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Posts a JSON body and fails unless the reply is 200. The output stream is closed before
     * getResponseCode, which sends the request and waits for the reply.
     */
    private static void post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.tablehop.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}

/*
 * Checks that the account QR code screen shows a member code link ending in a 24 hex-digit id,
 * with a 240 second countdown. It also checks that moving the main looper clock ahead by that much
 * brings a different code.
 */
package io.dalvimex.snappy.client.main.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static io.dalvimex.snappy.client.main.activity.rewards.RewardsScreens.qrText;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class AccountQRCodeTest extends AppTest {

    @Test
    public void accountQrCodeRefreshesBeforeItExpires() {
        StoreHomeActivity home = launchSignedIn();
        click(home.findViewById(R.id.store_home_user_icon));
        UserProfileActivity account = next(UserProfileActivity.class);
        click(account.findViewById(R.id.qr_container));
        QRCodeActivity screen = next(QRCodeActivity.class);
        ImageView qr = screen.findViewById(R.id.qrcode_image);
        until("the QR code", () -> qrText(qr) != null);
        String first = qrText(qr);
        assertTrue(first, first.matches("https://rewards-app\\.example/app/user/[0-9a-f]{24}"));
        assertEquals("Code refreshes in 240 seconds", ((TextView) screen.findViewById(R.id.qrcode_refresh_label)).getText().toString());

        // idleFor moves the paused main looper's clock ahead by 240 seconds so the refresh can
        // run. The new code still arrives later, so the test waits for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        until("a fresh QR code", () -> !first.equals(qrText(qr)));
    }
}

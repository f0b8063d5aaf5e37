/*
 * Tests a password-reset link opened as the OS opens it. SplashActivity receives the link and
 * either hands over to ResetPasswordActivity or goes on to the store home with a toast. The first
 * test uses the REST client directly to change the seeded member's address to one with a plus sign
 * and to request the mail. It then opens the link with the hash the fake backend recorded and sets
 * a new password. The second test covers a link with no hash, a hash the backend never issued, and
 * a valid hash opened while signed in.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;

/** The link of the reset mail, opened as the OS opens it. */
public class ResetPasswordTest extends AppTest {

    private static final String ALEX = "alex.martin@example.com";
    private static final String ALEX_PLUS = "alex.martin+food@example.com";

    /**
     * Builds the link the reset mail carries, with the given hash as its query.
     */
    private static SplashActivity openLink(String hash) {
        return launch(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/pw?hash=" + hash)));
    }

    @Test
    public void resetLinkSetsANewPassword() {
        // An address with a '+' reaches the server as typed, in both the mail and the change.
        AtomicReference<UserREST> alex = new AtomicReference<>();
        // Signs in with the seeded token and then saves the member with the new address. Both
        // calls are asynchronous, hence the waits on their callbacks.
        SnappyRESTClient.loginWithAuthToken(app, ALEX_TOKEN, alex::set, error -> { });
        until("signed in", () -> alex.get() != null);
        alex.get().setEmail(ALEX_PLUS);
        AtomicBoolean saved = new AtomicBoolean();
        SnappyRESTClient.createOrUpdateUser(app, alex.get(), (user, headers, status) -> saved.set(true), error -> { });
        until("e-mail changed", saved::get);
        // The token is cleared so the link is opened signed out, since a signed-in user is
        // refused, as the second test shows.
        PreferenceUtils.setAuthToken(app, null);

        SnappyRESTClient.resetPasswordEmail(app, ALEX_PLUS, sent -> { }, error -> { });
        // The hash is looked up under the address exactly as sent, so finding it shows that the
        // plus reached the server intact.
        until("mail sent", () -> backend.lastResetHash(ALEX_PLUS) != null);
        SplashActivity splash = openLink(backend.lastResetHash(ALEX_PLUS));
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        // The splash hands over to the reset screen and finishes itself.
        assertTrue(splash.isFinishing());
        // The reset screen has loaded the user the hash belongs to, with the plus still in the
        // address.
        assertEquals(ALEX_PLUS, reset.user.getEmail());

        EditText password = reset.findViewById(R.id.reset_password_new);
        EditText confirm = reset.findViewById(R.id.reset_password_confirm);
        // A five-character password is refused locally with a toast, and the screen stays open.
        password.setText("short");
        confirm.setText("short");
        click(reset.findViewById(R.id.snappy_action_bar_done));
        assertEquals("A password needs at least 6 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());

        password.setText("n3w-secret");
        confirm.setText("n3w-secret");
        click(reset.findViewById(R.id.snappy_action_bar_done));
        // A valid password finishes the screen with RESULT_OK once the server confirms it.
        until("password changed", reset::isFinishing);
        assertEquals(reset.getString(R.string.s_reset_password_done), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
    }

    @Test
    public void aLinkThatCannotResetSaysWhyAndGoesOnToTheStore() {
        // A link without a hash goes straight on to the store home.
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/pw")));
        next(StoreHomeActivity.class);

        // A hash the backend never issued is reported as an expired reset link.
        SplashActivity splash = openLink("0123456789abcdef");
        next(StoreHomeActivity.class);
        assertEquals(splash.getString(R.string.password_reset_expired), ShadowToast.getTextOfLatestToast());

        // With a token stored, the app counts as signed in, so even a valid hash is refused with
        // its own message.
        PreferenceUtils.setAuthToken(app, ALEX_TOKEN);
        SnappyRESTClient.resetPasswordEmail(app, ALEX, sent -> { }, error -> { });
        until("mail sent", () -> backend.lastResetHash(ALEX) != null);
        splash = openLink(backend.lastResetHash(ALEX));
        next(StoreHomeActivity.class);
        assertEquals(splash.getString(R.string.error_password_reset_user_logged), ShadowToast.getTextOfLatestToast());
    }
}

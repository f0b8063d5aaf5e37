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

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;

/** The link of the reset mail, opened as the OS opens it. */
public class ResetPasswordTest extends AppTest {

    private static final String ALEX = "alex.martin@example.com";

    private static SplashActivity openLink(String hash) {
        return launch(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/pw?hash=" + hash)));
    }

    @Test
    public void resetLinkSetsANewPassword() {
        SnappyRESTClient.resetPasswordEmail(app, ALEX, sent -> { }, error -> { });
        until("mail sent", () -> backend.lastResetHash(ALEX) != null);
        SplashActivity splash = openLink(backend.lastResetHash(ALEX));
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(ALEX, reset.user.getEmail());

        EditText password = reset.findViewById(R.id.reset_password_new);
        EditText confirm = reset.findViewById(R.id.reset_password_confirm);
        password.setText("short");
        confirm.setText("short");
        click(reset.findViewById(R.id.snappy_action_bar_done));
        assertEquals("A password needs at least 6 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());

        password.setText("n3w-secret");
        confirm.setText("n3w-secret");
        click(reset.findViewById(R.id.snappy_action_bar_done));
        until("password changed", reset::isFinishing);
        assertEquals(reset.getString(R.string.s_reset_password_done), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
    }

    @Test
    public void aLinkThatCannotResetSaysWhyAndGoesOnToTheStore() {
        SplashActivity splash = openLink("0123456789abcdef");
        next(StoreHomeActivity.class);
        assertEquals(splash.getString(R.string.password_reset_expired), ShadowToast.getTextOfLatestToast());

        PreferenceUtils.setAuthToken(app, ALEX_TOKEN);
        SnappyRESTClient.resetPasswordEmail(app, ALEX, sent -> { }, error -> { });
        until("mail sent", () -> backend.lastResetHash(ALEX) != null);
        splash = openLink(backend.lastResetHash(ALEX));
        next(StoreHomeActivity.class);
        assertEquals(splash.getString(R.string.error_password_reset_user_logged), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks the forgot-password screen, launched on its own with an empty intent. An incomplete
 * address shows the inline error and sends nothing. A known address finishes the screen with a
 * confirmation toast and a mail that holds the reset link. An address the backend does not know
 * shows the backend's message and keeps the screen open.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;

/** Nothing in the app opens this screen: it is started as the OS would start it. */
public class ForgotPasswordTest extends AppTest {

    private static final String ALEX = "alex.martin@example.com";

    @Test
    public void resetMailIsSent() {
        ForgetPasswordActivity forgot = launch(ForgetPasswordActivity.class, new Intent());
        EditText email = forgot.findViewById(R.id.forget_psw_email);
        // An address with nothing after the @ fails the local check, so no mail is recorded for
        // the account.
        email.setText("alex.martin@");
        click(forgot.findViewById(R.id.forget_psw_send));
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.forget_psw_email_error_text).getVisibility());
        assertTrue(backend.mailsTo(ALEX).isEmpty());

        email.setText(ALEX);
        click(forgot.findViewById(R.id.forget_psw_send));
        // The screen finishes only once the backend has answered.
        until("reply", forgot::isFinishing);
        assertEquals(View.GONE, forgot.findViewById(R.id.forget_psw_email_error_text).getVisibility());
        assertEquals(forgot.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
        // The mail must contain the reset link carrying the hash the backend recorded for this
        // address.
        assertTrue(backend.mailsTo(ALEX).get(0).contains("https://service-host.example/pw?hash=" + backend.lastResetHash(ALEX)));
    }

    @Test
    public void unknownAddressShowsTheBackendsError() {
        ForgetPasswordActivity forgot = launch(ForgetPasswordActivity.class, new Intent());
        ((EditText) forgot.findViewById(R.id.forget_psw_email)).setText("nobody@example.com");
        click(forgot.findViewById(R.id.forget_psw_send));
        // The backend's error text is shown as the toast, word for word.
        assertEquals("No account uses this e-mail address", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
    }
}

/*
 * Covers sign-in with a mobile number and a one-time code, starting from the store home's
 * reservation button. The tests read the code the fake backend issued, type it, and expect the
 * validation screen to finish with the member signed in. They also check the form's number check,
 * a wrong code followed by a resend, and a referral code that arrives by link and goes along with
 * the sign-in. A last test checks that the terms button is readable and opens the legal pages.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.LegalActivity;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.ReservationActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.util.PreferenceUtils;

public class MobileSignInTest extends AppTest {

    /** From the store home's reservation prompt to the code screen, for this mobile number. */
    private MobileValidationActivity requestCode(StoreHomeActivity home, String number) {
        click(home.findViewById(R.id.store_home_reservation_button));
        SpeedLoginActivity login = next(SpeedLoginActivity.class);
        ((EditText) login.findViewById(R.id.login_mobile)).setText(number);
        click(login.findViewById(R.id.login_action_button));
        return next(MobileValidationActivity.class);
    }

    @Test
    public void mobileAndCodeSignIn() throws Exception {
        StoreHomeActivity home = launchToStoreHome();
        click(home.findViewById(R.id.store_home_reservation_button));
        SpeedLoginActivity login = next(SpeedLoginActivity.class);
        EditText mobile = login.findViewById(R.id.login_mobile);
        // Nine digits are refused: the action button stays disabled, and Done on the keyboard
        // shows the field error without requesting a code.
        mobile.setText("416555010");
        assertFalse(login.findViewById(R.id.login_action_button).isEnabled());
        mobile.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals(login.getString(R.string.error_customer_mobile), mobile.getError());
        assertNull(backend.lastCode("416555010"));

        // The dashed form is accepted, and the code is then found under the bare ten digits.
        mobile.setText("416-555-0101");
        click(login.findViewById(R.id.login_action_button));
        MobileValidationActivity validation = next(MobileValidationActivity.class);
        ((EditText) validation.findViewById(R.id.mobile_validation_code)).setText(backend.lastCode("4165550101"));
        until("signed in", validation::isFinishing);
        returnResult(login, validation);
        assertTrue(login.isFinishing());
        // Returning the login's result to the home carries on to the reservation the prompt was
        // for.
        returnResult(home, login);

        // The reservation the prompt was for goes on, with the seeded member signed in.
        assertEquals(ReservationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("u1001", SnappySingleton.getUser().getId());
        // The member's access token is stored as the auth token, so after forgetSession a fresh
        // launch signs the same member back in.
        assertEquals(SnappySingleton.getUser().getAccessToken(), PreferenceUtils.getAuthToken(app));
        forgetSession();
        launchToStoreHome();
        assertEquals("u1001", SnappySingleton.getUser().getId());
    }

    @Test
    public void wrongCodeIsRefusedAndResendSendsANewOne() {
        MobileValidationActivity validation = requestCode(launchToStoreHome(), "6475550199");
        String first = backend.lastCode("6475550199");
        EditText code = validation.findViewById(R.id.mobile_validation_code);
        // Picks a code that surely differs from the issued one: 654321 if the issued code is
        // 123456, otherwise 123456.
        code.setText(first.equals("123456") ? "654321" : "123456");
        settle();
        // A wrong code is refused as soon as it is typed: a toast appears, the field is cleared
        // and the screen stays open.
        assertEquals(validation.getString(R.string.error_invalid_verification_code), ShadowToast.getTextOfLatestToast());
        assertEquals("", code.getText().toString());
        assertFalse(validation.isFinishing());

        Button resend = validation.findViewById(R.id.mobile_validation_resend_btn);
        // Resend is not offered at once, so the test waits for the button to appear.
        until("resend offered", () -> resend.getVisibility() == View.VISIBLE);
        click(resend);
        // The button is tapped twice, and the toast after the second tap still reports that a code
        // was sent.
        click(resend);
        assertEquals(validation.getString(R.string.register_mobile_verification_sent_description), ShadowToast.getTextOfLatestToast());
        assertNotNull(backend.lastCode("6475550199"));
        code.setText(backend.lastCode("6475550199"));
        until("signed in", validation::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(validation).getResultCode());
        // The signed-in user carries the number as typed.
        assertEquals("6475550199", SnappySingleton.getUser().getTelephone());
    }

    /** A referral link (no store in it) leaves its code in the sign-in form; a new member is referred by it. */
    @Test
    public void referralLinkCodeGoesWithTheSignIn() {
        // A refer link with no store in it opens the store home and saves its code in preferences.
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/al/gp/refer/ALEX1001")));
        StoreHomeActivity home = next(StoreHomeActivity.class);
        assertEquals("ALEX1001", PreferenceUtils.getReferCode(app));
        click(home.findViewById(R.id.store_home_reservation_button));
        SpeedLoginActivity login = next(SpeedLoginActivity.class);
        assertEquals("ALEX1001", ((EditText) login.findViewById(R.id.refer_field)).getText().toString());
        ((EditText) login.findViewById(R.id.login_mobile)).setText("6475550188");
        click(login.findViewById(R.id.login_action_button));
        MobileValidationActivity validation = next(MobileValidationActivity.class);
        // A resent code keeps the referral.
        String first = backend.lastCode("6475550188");
        Button resend = validation.findViewById(R.id.mobile_validation_resend_btn);
        until("resend offered", () -> resend.getVisibility() == View.VISIBLE);
        click(resend);
        click(resend);
        until("a new code", () -> !first.equals(backend.lastCode("6475550188")));
        ((EditText) validation.findViewById(R.id.mobile_validation_code)).setText(backend.lastCode("6475550188"));
        until("signed in", validation::isFinishing);
        // The new member is referred by the code, and the saved code is cleared once it has been
        // used.
        assertEquals("ALEX1001", SnappySingleton.getUser().getPromoCode());
        assertNull(PreferenceUtils.getReferCode(app));
    }

    @Test
    public void termsOpenTheLegalPages() {
        StoreHomeActivity home = launchToStoreHome();
        click(home.findViewById(R.id.store_home_reservation_button));
        SpeedLoginActivity login = next(SpeedLoginActivity.class);
        Button terms = login.findViewById(R.id.login_terms_button);
        // The page colour is the background of the content's root view, which must be a
        // ColorDrawable here. The terms text must reach a contrast of at least 4.5 to 1 against
        // it, the WCAG AA level for normal text.
        int page = ((ColorDrawable) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
        assertTrue(ColorUtils.calculateContrast(terms.getCurrentTextColor(), page) >= 4.5);
        click(terms);
        LegalActivity legal = next(LegalActivity.class);
        // The legal page's done button closes it.
        click(legal.findViewById(R.id.snappy_action_bar_done));
        assertTrue(legal.isFinishing());
    }
}

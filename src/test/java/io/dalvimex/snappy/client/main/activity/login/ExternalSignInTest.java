/*
 * Tests social sign-in by injecting each provider's result at the point where its SDK hands it to
 * the app. A Facebook success is fed straight into the callback the login screen registered with
 * its CallbackManager. Google goes through the sign-in intent the screen started, answered with a
 * result built by hand. The tests cover three cases. A known Facebook account signs in as the
 * seeded member. An unknown Google account must confirm a mobile number, after which it is linked
 * so a later sign-in skips that step. A failed Google sign-in shows a toast and sets no user.
 */
package io.dalvimex.snappy.client.main.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.util.PreferenceUtils;

/** Facebook and Google sign-in, entered where each SDK hands its result to the app. */
public class ExternalSignInTest extends AppTest {

    /**
     * Reaches the login screen the way a guest does, through the store home's reservation button.
     */
    private SpeedLoginActivity openLogin() {
        StoreHomeActivity home = launchToStoreHome();
        click(home.findViewById(R.id.store_home_reservation_button));
        return next(SpeedLoginActivity.class);
    }

    /** The FacebookCallback the screen registered with LoginManager, handed a login with this token. */
    @SuppressWarnings("unchecked")
    private static void facebookLogsIn(SpeedLoginActivity login, String token) throws Exception {
        // The SDK keeps registered callbacks in a private map keyed by request code, so reflection
        // reads that map and takes the entry for the Login request offset.
        Field callbacks = CallbackManagerImpl.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        Object wrapper = ((Map<Integer, Object>) callbacks.get(login.callbackManager))
                .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        // The stored entry wraps the FacebookCallback the screen passed in, held in a field named
        // val$callback, and reading it reaches the screen's own callback.
        Field callback = wrapper.getClass().getDeclaredField("val$callback");
        callback.setAccessible(true);
        // Only the token string varies between the tests, and the other token fields are fixed.
        AccessToken accessToken = new AccessToken(token, "1234567890", "fb-user", null, null, null, null, null, null, null);
        ((FacebookCallback<LoginResult>) callback.get(wrapper))
                .onSuccess(new LoginResult(accessToken, Collections.emptySet(), Collections.emptySet()));
        // settle() lets the work the callback queued finish before the caller checks the outcome.
        settle();
    }

    /**
     * Google: with no signed-in account the app opens the sign-in screen (request 12), which gives
     * back an account with this id token, or a failure (null).
     */
    private void googleSignsIn(SpeedLoginActivity login, String idToken) {
        click(login.findViewById(R.id.login_google));
        // The Google button must have started an activity for result. Its intent is kept to answer
        // it, and it is checked to be the next started activity.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(signIn, shadowOf(app).getNextStartedActivity());
        Intent data = new Intent();
        // A null token builds a failure: a SIGN_IN_FAILED status with RESULT_CANCELED. Any other
        // token builds an account with that id token, returned with RESULT_OK.
        if (idToken == null) {
            data.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED));
        } else {
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zab("g-1", idToken, "g@example.com",
                    null, null, null, null, 0L, "g-1", Collections.emptySet()));
        }
        // receiveResult answers the exact intent the screen started, so the screen's result
        // handling sees its own request.
        shadowOf(login).receiveResult(signIn, idToken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        settle();
    }

    @Test
    public void facebookAccountSignsIn() throws Exception {
        SpeedLoginActivity login = openLogin();
        facebookLogsIn(login, "fb-token-alex");
        // A Facebook account the backend already knows finishes the login with RESULT_OK and signs
        // in as u1001.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("u1001", SnappySingleton.getUser().getId());
    }

    /** An unknown Google account has a mobile number confirmed, then is linked to that customer. */
    @Test
    public void unknownGoogleAccountIsLinkedToAMobileNumber() throws Exception {
        SpeedLoginActivity login = openLogin();
        googleSignsIn(login, "google-token-new");
        // An unknown Google account opens a second login screen in which the third-party buttons
        // are hidden, so only a mobile number can be entered.
        SpeedLoginActivity link = next(SpeedLoginActivity.class);
        assertEquals(View.GONE, link.findViewById(R.id.login_3rd_party_container).getVisibility());
        ((EditText) link.findViewById(R.id.login_mobile)).setText("6475550177");
        click(link.findViewById(R.id.login_action_button));
        MobileValidationActivity validation = next(MobileValidationActivity.class);
        ((EditText) validation.findViewById(R.id.mobile_validation_code)).setText(backend.lastCode("6475550177"));
        until("code accepted", validation::isFinishing);
        // Results go back one level at a time: validation to the linking screen, and then the
        // linking screen to the first login.
        returnResult(link, validation);
        until("account linked", link::isFinishing);
        returnResult(login, link);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String member = SnappySingleton.getUser().getId();

        // The linked account now signs in straight away.
        PreferenceUtils.setAuthToken(app, null);
        forgetSession();
        SpeedLoginActivity again = openLogin();
        googleSignsIn(again, "google-token-new");
        // This time the login finishes at once, with no linking screen, as the same member.
        assertTrue(again.isFinishing());
        assertEquals(member, SnappySingleton.getUser().getId());
    }

    @Test
    public void failedGoogleSignInIsReported() {
        SpeedLoginActivity login = openLogin();
        googleSignsIn(login, null);
        // Only the start of the toast is checked, and no user may be set after the failure.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google sign-in failed"));
        assertEquals(null, SnappySingleton.getUser());
    }
}

/*
 * Signs a user in by mobile number, Facebook or Google and reports RESULT_OK to its caller,
 * copying back the caller's own "result" extra. On the mobile path, onAction sends the number to
 * the server and then opens MobileValidationActivity. On the provider path,
 * loginWithExternalAccount swaps the provider token with the server: a response with an access
 * token finishes the login, and anything else relaunches this same activity in link mode with a
 * LINK extra. In link mode thirdPartyObj is non-null, the provider buttons are hidden, and after
 * mobile validation the provider account is linked before finishing. The outer instance then
 * finishes through the INTENT_REQUEST_CODE_LOGIN_FROM_3PP result.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.account.LegalActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.Arrays;

public class SpeedLoginActivity extends SnappyActivity {

    /**
     * Public key, read here to prefill the field and put on the intent sent to
     * MobileValidationActivity.
     */
    public static final String INTENT_MOBILE_KEY = "mobile";

    private static final String TAG = "SpeedLoginActivity";

    private static final String INTENT_USER_KEY          = "user";
    /**
     * Each RESULT_OK finish in this class copies the caller's parcelable under this key back into
     * the result intent.
     */
    public static final  String INTENT_RESULT_OBJECT     = "result";
    /**
     * Key for the LINK extra; if it is present when the activity starts, the instance runs in link
     * mode.
     */
    private static final String INTENT_3PP_LINK          = "3ppLink";
    /**
     * Refer code read from preferences in onCreate; it is cleared from preferences after a
     * successful mobile request or login.
     */
    private              String referCode;
    /**
     * Set only when a stored refer code is non-empty; while null, onAction sends a null refer
     * code.
     */
    @Nullable
    EditText referCodeField;

    /**
     * User passed in by the launching instance, or null; the 404 branch of
     * loginWithExternalAccount forwards it to the next instance.
     */
    @Nullable
    UserREST user;
    /**
     * Provider type and token waiting to be linked; non-null only when this instance was launched
     * with the INTENT_3PP_LINK extra.
     */
    LINK thirdPartyObj;

    // View ID
    private View focusDummy;
    private EditText mobile;
    private Button   actionBtn;
    private View thirdPartyButtonContainer;

    /**
     * Receives the Facebook login result, so onActivityResult must hand every result to it.
     */
    CallbackManager callbackManager;

    public SpeedLoginActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three extras are optional; a plain launch leaves user and thirdPartyObj null.
        user = getIntent().getParcelableExtra(INTENT_USER_KEY);
        String mobileStr = getIntent().getStringExtra(INTENT_MOBILE_KEY);
        thirdPartyObj = getIntent().getParcelableExtra(INTENT_3PP_LINK);

        setContentView(R.layout.activity_speed_login);
        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        // In link mode the bar shows a back control and the mobile title; otherwise it shows
        // cancel and the login title. Both controls finish with RESULT_CANCELED.
        if (thirdPartyObj != null) {
            actionBarController.setPreviousVisibility(View.VISIBLE);
            actionBarController.setPreviousClickListener(view -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            actionBarController.setTitle(R.string.account_mobile);
        } else {
            actionBarController.setCancelVisibility(View.VISIBLE);
            actionBarController.setCancelClickListener(view -> {
                setResult(Activity.RESULT_CANCELED);
                finish();
            });
            actionBarController.setTitle(R.string.login);
        }

        // Read the refer code input.
        referCode = PreferenceUtils.getReferCode(this);
        // The refer row stays hidden unless a non-empty code is stored.
        if (!TextUtils.isEmpty(referCode)) {
            findViewById(R.id.refer_container).setVisibility(View.VISIBLE);
            referCodeField = findViewById(R.id.refer_field);
            referCodeField.setText(referCode);
        }

        // Dummy view to allow user to remove focus from text input upon touching outside.
        focusDummy = findViewById(R.id.focus_dummy);

        mobile = findViewById(R.id.login_mobile);
        actionBtn = findViewById(R.id.login_action_button);

        Button termsBtn = findViewById(R.id.login_terms_button);

        thirdPartyButtonContainer = findViewById(R.id.login_3rd_party_container);
        // Hides the provider buttons in link mode, so a user who is linking a provider account
        // cannot start another provider login from here.
        if (thirdPartyObj != null) {
            thirdPartyButtonContainer.setVisibility(View.GONE);
        }

        // The formatter adds separators to the field text, so every length check first unformats
        // the text with Utils.getUnformattedPhoneNumber.
        mobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // The Done key submits like the button; returning false leaves the event unconsumed.
        mobile.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                onAction();
            }
            return false;
        });

        // Pre-fill the field with the mobile number from the intent if present,
        // else use the last login mobile number.
        String mobileLastUsed = PreferenceUtils.getLoginMobile(this);
        // A number from the intent takes priority over the last number that was used to log in.
        if (!TextUtils.isEmpty(mobileStr)) {
            mobile.setText(mobileStr);
        } else if (!TextUtils.isEmpty(mobileLastUsed)) {
            mobile.setText(mobileLastUsed);
        }

        mobile.setOnFocusChangeListener((view, hasFocus) -> {
        });

        // Enables or disables the action button after each edit. It is added after the prefill, so
        // the prefill itself does not trigger it.
        mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateActionButton();
            }
        });

        actionBtn.setOnClickListener(view -> onAction());
        termsBtn.setOnClickListener(view -> onTerms());

        // ================================================================================
        // =================================   F A C E B O O K    I M P L   ==============
        // ================================================================================
        callbackManager = CallbackManager.Factory.create();
        // The Facebook callback below is registered once per onCreate and is driven through
        // callbackManager in onActivityResult.
        View facebookBtn = findViewById(R.id.login_facebook);
        LoginManager.getInstance()
                    .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult result) {
                            Log.i("Login", "Login via facebook successful");

                            // The Facebook access token string goes to the shared server exchange
                            // with source type "FACEBOOK".
                            AccessToken at = result.getAccessToken();
                            // Access token available in "at"
                            loginWithExternalAccount(at.getToken(), "FACEBOOK");
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(SpeedLoginActivity.this,
                                           getString(R.string.f_login_cancel), Toast.LENGTH_SHORT)
                                 .show();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Toast.makeText(SpeedLoginActivity.this,
                                           getString(R.string.f_login_error), Toast.LENGTH_SHORT)
                                 .show();
                        }
                    });
        // Requests the profile and email permissions; the result comes back through
        // onActivityResult into callbackManager.
        UIUtils.setBounceClick(facebookBtn, view -> {
            LoginManager.getInstance()
                        .logInWithReadPermissions(this,
                                                  Arrays.asList("public_profile", "email"));
        });

        // ================================================================================
        // =====================  G O O G L E     I M P L       ===========================
        // ================================================================================

        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail().build();

        // Configured to request an ID token for default_web_client_id; loginWithExternalAccount
        // sends that ID token to the server.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        View googleBtn = findViewById(R.id.login_google);
        UIUtils.setBounceClick(googleBtn, view -> {
            // Signs out any cached account before a silent attempt. If the silent attempt fails,
            // the interactive sign-in intent is launched and its result is handled in
            // onActivityResult under INTENT_REQUEST_GOOGLE_SIGIN.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null) {
                mGoogleSignInClient.signOut();
            }

            mGoogleSignInClient.silentSignIn().addOnSuccessListener(
                    googleSignInAccount -> loginWithExternalAccount(googleSignInAccount.getIdToken(),
                                                                    "GOOGLE")).addOnFailureListener(
                    e -> {
                        startActivityForResult(mGoogleSignInClient.getSignInIntent(), AppConstants.INTENT_REQUEST_GOOGLE_SIGIN);
                    });
        });

        // Sets the button state for the prefilled number, because the watcher was not yet attached
        // when the text was set.
        updateActionButton();
    }

    /**
     * Handles both the button and the Done key. It checks the number, sends it to the server and,
     * on success, opens the validation screen.
     */
    private void onAction() {
        // Move focus onto the dummy view so the mobile field loses focus.
        focusDummy.requestFocus();
        // Always set third-party signin option visible during call of register API.
        set3rdPartyVisible(true);

        String mobileStr = Utils.getUnformattedPhoneNumber(mobile.getText().toString());
        // Uses the same ten-character minimum as updateActionButton. For example, an unformatted
        // nine-character number sets a field error and returns before any loading or request.
        if (mobileStr.length() < 10) {
            mobile.setError(getString(R.string.error_customer_mobile));
            return;
        } else {
            mobile.setError(null);
        }

        showLoading();
        // Sends the current refer field text when the field exists, otherwise null.
        SnappyRESTClient.loginWithMobile(this, mobileStr,
                                         referCodeField != null ? referCodeField.getText()
                                                                               .toString() : null,
                                         v -> {
                                             // On success the stored refer code is cleared and
                                             // this number is saved for the next prefill.
                                             // Validation then opens without a user.
                                             hideLoading();
                                             // Reset refer code.
                                             PreferenceUtils.setReferCode(this, null);
                                             PreferenceUtils.setLoginMobile(this, mobileStr);
                                             toMobileValidateView(mobileStr, null);
                                         }, v -> {
            hideLoading();
            // On failure the loading state is hidden and an error toast is shown, with
            // error_login_mobile as the message resource.
            UIUtils.showToastError(this, v, R.string.error_login_mobile);
        });
    }

    /**
     * Opens the mobile validation screen for the given number.
     *
     * @param mobile Unformatted mobile number.
     * @param user   Optional. Passed on to the validation screen when present.
     */
    private void toMobileValidateView(@NonNull String mobile, @Nullable UserREST user) {
        // Opened for a result; RESULT_OK comes back to onActivityResult under
        // INTENT_REQUEST_CODE_MOBILE_VALIDATION.
        Intent validateIntent = new Intent(this, MobileValidationActivity.class);
        validateIntent.putExtra(INTENT_MOBILE_KEY, mobile);
        if (user != null) {
            validateIntent.putExtra(INTENT_USER_KEY, user);
        }
        startActivityForResult(validateIntent, AppConstants.INTENT_REQUEST_CODE_MOBILE_VALIDATION);
    }

    private void onTerms() {
        startActivity(new Intent(this, LegalActivity.class));
    }

    /**
     * In link mode the container stays GONE whatever value is passed; otherwise the argument
     * chooses VISIBLE or GONE.
     */
    private void set3rdPartyVisible(boolean visible) {
        if (thirdPartyObj != null) {
            thirdPartyButtonContainer.setVisibility(View.GONE);
        } else {
            thirdPartyButtonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * The button is enabled once the unformatted number has at least ten characters, the same rule
     * onAction checks.
     */
    private void updateActionButton() {
        boolean mobileServiceable =
                Utils.getUnformattedPhoneNumber(mobile.getText().toString()).length() >= 10;
        actionBtn.setEnabled(mobileServiceable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook manager first. Requests that are not its own are then
        // matched against the request codes below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Result of the interactive Google sign-in that was launched after a failed silent
        // sign-in.
        if (requestCode == AppConstants.INTENT_REQUEST_GOOGLE_SIGIN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            loginWithGoogle(task);
        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_LOGIN_FROM_3PP) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned intent can be null, so a new one is made before the result extra is
                // added.
                if (data == null) {
                    data = new Intent();
                }
                data.putExtra(INTENT_RESULT_OBJECT,
                              (Parcelable) this.getIntent().getParcelableExtra(INTENT_RESULT_OBJECT));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_MOBILE_VALIDATION) {
            if (resultCode == Activity.RESULT_OK) {
                Intent resultData = data;
                if (resultData == null) {
                    resultData = new Intent();
                }
                // In link mode the provider token is linked to the account that was just
                // validated. Success and error both finish with RESULT_OK and the same data, so
                // the login completes whatever the link outcome.
                if (thirdPartyObj != null) {
                    showLoading();
                    Intent finalData = resultData;
                    SnappyRESTClient.link3PPAccount(this, thirdPartyObj.token, thirdPartyObj.type,
                                                    new SnappyRequestCallback<UserREST>() {
                                                        @Override
                                                        public void onSuccess(@Nullable UserREST response,
                                                                              @Nullable
                                                                                      Header[] headers,
                                                                              int statusCode) {
                                                            // The callback returns without touching the UI or
                                                            // finishing when isInitialized is false.
                                                            if (!isInitialized) {
                                                                return;
                                                            }
                                                            hideLoading();
                                                            finalData.putExtra(INTENT_RESULT_OBJECT,
                                                                               (Parcelable) getIntent().getParcelableExtra(
                                                                                       INTENT_RESULT_OBJECT));
                                                            setResult(Activity.RESULT_OK,
                                                                      finalData);
                                                            finish();
                                                        }

                                                        @Override
                                                        public void onError(@NonNull ErrorREST error) {
                                                            if (!isInitialized) {
                                                                return;
                                                            }
                                                            hideLoading();
                                                            finalData.putExtra(INTENT_RESULT_OBJECT,
                                                                               (Parcelable) getIntent().getParcelableExtra(
                                                                                       INTENT_RESULT_OBJECT));
                                                            setResult(Activity.RESULT_OK,
                                                                      finalData);
                                                            finish();
                                                        }
                                                    });
                } else {
                    // When this is not a link-mode instance, a validated mobile number completes
                    // the login at once.
                    hideLoading();
                    resultData.putExtra(INTENT_RESULT_OBJECT,
                                  (Parcelable) this.getIntent().getParcelableExtra(INTENT_RESULT_OBJECT));
                    setResult(Activity.RESULT_OK, resultData);
                    finish();
                }
            }
        }
        // The superclass handler runs after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getResult throws ApiException when the sign-in failed or was cancelled; the exception
     * message is inserted into the g_login_error toast.
     */
    private void loginWithGoogle(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            loginWithExternalAccount(account.getIdToken(), "GOOGLE");
        } catch (ApiException e) {
            Toast.makeText(this, getString(R.string.g_login_error, e.getMessage()), Toast.LENGTH_LONG)
                 .show();
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
        }
    }

    /**
     * Shows loading and exchanges a provider token for a Snappy login. Success with an access
     * token stores the user and finishes. Otherwise, or on a 404, a link-mode copy of this
     * activity is opened for the user's mobile number.
     */
    private void loginWithExternalAccount(String token, String sourceType) {
        showLoading();
        SnappyRESTClient.loginWithExternalAction(this, token, sourceType, response -> {
            hideLoading();
            // Without an access token in the response, continue with mobile validation.
            if (response == null || TextUtils.isEmpty(response.getAccessToken())) {
                // Pass on this third-party object into next activity, so that upon linking account
                // can be successful.
                Intent validateActivity = new Intent(this, SpeedLoginActivity.class);
                // The response, which may be null, is passed on as the next instance's user.
                UserREST user = response;
                validateActivity.putExtra(INTENT_USER_KEY, user);
                validateActivity.putExtra(INTENT_3PP_LINK, new LINK(sourceType, token));
                startActivityForResult(validateActivity, AppConstants.INTENT_REQUEST_CODE_LOGIN_FROM_3PP);
                return;
            }

            handleSuccessfulLogin(response);
        }, failed -> {
            hideLoading();
            // A null error or any status other than 404 only shows an error naming the source
            // type. A 404 starts link mode instead.
            if (failed == null || failed.statusCode != 404) {
                UIUtils.showToastError(this, failed, getString(R.string.error_login_via, sourceType));
                Log.e("Login", "Error login in via " + sourceType);
            } else {
                // Handles 404/NOT_FOUND status code, which means there's no user associated
                // with the current external account.
                // Pass on this third-party object into next activity, so that upon linking account
                // can be successful.
                Intent validateActivity = new Intent(this, SpeedLoginActivity.class);
                // Forwards the user this instance received, which may be null, together with the
                // provider link.
                UserREST user = this.user;
                validateActivity.putExtra(INTENT_USER_KEY, user);
                validateActivity.putExtra(INTENT_3PP_LINK, new LINK(sourceType, token));
                startActivityForResult(validateActivity, AppConstants.INTENT_REQUEST_CODE_LOGIN_FROM_3PP);
            }
        });
    }

    /**
     * Abstracted the handling of login success into its own method.
     *
     * @param user Cannot be null to start with.
     */
    private void handleSuccessfulLogin(@NonNull UserREST user) {
        // Stores the user in the singleton before returning RESULT_OK to the caller.
        SnappySingleton.getInstance().setUser(this, user);
        Intent data = new Intent();
        data.putExtra(INTENT_RESULT_OBJECT,
                      (Parcelable) getIntent().getParcelableExtra(INTENT_RESULT_OBJECT));
        setResult(Activity.RESULT_OK, data);
        // Clear referer code upon successful login
        PreferenceUtils.setReferCode(this, null);
        finish();
    }

    /**
     * Carries a provider type and token from one instance to the next through the INTENT_3PP_LINK
     * extra.
     */
    public static class LINK implements Parcelable {
        public String type;
        public String token;

        public LINK(String type, String token) {
            this.type = type;
            this.token = token;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, type and then token; changing
         * one order without the other would swap the values.
         */
        protected LINK(Parcel in) {
            type = in.readString();
            token = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(token);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds only strings and no file descriptors.
            return 0;
        }

        /**
         * Required by Parcelable; getParcelableExtra uses it to rebuild LINK from the intent.
         */
        public static final Creator<LINK> CREATOR = new Creator<LINK>() {
            @Override
            public LINK createFromParcel(Parcel in) {
                return new LINK(in);
            }

            @Override
            public LINK[] newArray(int size) {
                return new LINK[size];
            }
        };
    }
}

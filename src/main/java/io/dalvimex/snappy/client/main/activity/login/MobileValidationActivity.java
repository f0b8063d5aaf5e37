/*
 * Verifies a mobile number with an SMS code. The screen starts a 30-second countdown, after which
 * a resend option appears, and typing a six-digit code submits it at once. With a user passed in
 * the intent, the code activates that user; without one, it logs in by mobile number and code.
 * Either success stores the returned user in SnappySingleton and finishes with RESULT_OK, while
 * the back arrow finishes with RESULT_CANCELED.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

public class MobileValidationActivity extends SnappyActivity {

    /*
    * Expecting mobile
    * and optional user
    *
    * */

    public static final String INTENT_MOBILE_KEY = "mobile";
    public static final String INTENT_USER_KEY = "user";

    TextView countdownLabel;
    String mobileNumber;
    EditText verifyField;
    /**
     * Stays false until the resend button has been pressed once. The first press only arms it and
     * relabels the button; the second press sends the code.
     */
    boolean sendVerifyPressed;
    Button sendVerifyBtn;
    @Nullable
    UserREST user;
    /**
     * Held so onDestroy can cancel it. Each startWaitForSMSTimer call replaces it.
     */
    CountDownTimer timeToWaitForSMS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mobileNumber = getIntent().getStringExtra(INTENT_MOBILE_KEY);
        // May be absent, which selects the login path in onAction instead of activation.
        user = getIntent().getParcelableExtra(INTENT_USER_KEY);


        setContentView(R.layout.activity_mobile_validation);

        //Top bar
        SnappyActionBarController barController = new SnappyActionBarController(this);
        barController.setPreviousVisibility(View.VISIBLE);
        barController.setTitle(R.string.register_mobile_validation_title);
        barController.setPreviousClickListener(
                v -> {
                    setResult(RESULT_CANCELED);
                    finish();
                }
        );

        sendVerifyBtn = findViewById(R.id.mobile_validation_resend_btn);


        verifyField = findViewById(R.id.mobile_validation_code);

        TextView codeSent = findViewById(R.id.mobile_validation_label);
        codeSent.setText(getString(R.string.mobile_validate_just_sent, mobileNumber));


        countdownLabel = findViewById(R.id.mobile_validation_countdown_label);



        verifyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String verifyCode = s.toString();
                // Fires only when the text is exactly six characters. Clearing the field after an
                // error gives length 0 and does not resubmit.
                if(verifyCode.length() == 6) {
                    onAction();
                }
            }
        });



        // The button stays hidden until the first countdown ends.
        sendVerifyBtn.setVisibility(View.GONE);
        sendVerifyBtn.setOnClickListener(v -> {
            // On the second press the code is sent, the button is hidden and the countdown
            // restarts, which shows the button again when done.
            if (sendVerifyPressed) {
                onSendVerify();
                countdownLabel.setVisibility(View.VISIBLE);
                sendVerifyBtn.setVisibility(View.GONE);
                startWaitForSMSTimer();
            } else {
                sendVerifyPressed = true;
                sendVerifyBtn.setText(R.string.register_mobile_validation_resend);
            }
        });

        //Start the timer
        startWaitForSMSTimer();

    }


    private void startWaitForSMSTimer() {
        timeToWaitForSMS = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast binds before the division, so the long is narrowed first and then whole
                // seconds are taken; for example, 29500 ms gives 29.
                int timeLeft = (int)millisUntilFinished / 1000;
                String label = getString(R.string.validation_sms_count_down, timeLeft);
                countdownLabel.setText(label);

            }

            @Override
            public void onFinish() {
                // When the countdown ends, the label is swapped for the resend button.
                countdownLabel.setVisibility(View.GONE);
                sendVerifyBtn.setVisibility(View.VISIBLE);
            }
        };
        timeToWaitForSMS.start();
    }

    @Override
    public void onDestroy() {
        if (timeToWaitForSMS != null) {
            // Stops ticks that would otherwise update views of a destroyed screen.
            timeToWaitForSMS.cancel();
        }
        super.onDestroy();
    }

    /*
     * Send a verification code to phone
     *
     * */
    private void onSendVerify() {
        showLoading();
        SnappyRESTClient.sendMobileVerification(
                this,
                mobileNumber,
                user,
                result -> {
                    hideLoading();
                    Toast.makeText(this, R.string.register_mobile_verification_sent_description, Toast.LENGTH_SHORT).show();
                    // Resets the two-press cycle, so the next resend again needs an arming press,
                    // now under the didnt-receive label.
                    sendVerifyPressed = false;
                    sendVerifyBtn.setText(R.string.didnt_receive_title);
                },
                error -> {
                    hideLoading();
                    UIUtils.showToastError(this, error, R.string.error_send_verification_code);
                }
        );
    }

    private void onAction() {
        UIUtils.hideKeyboard(this);

        String code = verifyField.getText().toString();
        // Repeats the six-character check on the field's current text.
        if (code.length() != 6) return;

        showLoading();

        if(user != null) {
            SnappyRESTClient.sendMobileActivation(
                    this,
                    user,
                    code,
                    result -> {
                        hideLoading();
                        // A null activation result is handled like a rejected code.
                        if(result != null) {
                            SnappySingleton.getInstance().setUser(this, result);
                            setResult(RESULT_OK, null);
                            finish();
                        } else {
                            handleLoginError(null);
                        }

                    },
                    error -> {
                        hideLoading();
                        handleLoginError(error);
                    }
            );
        } else {
            SnappyRESTClient.loginWithMobileAndVerificationCode(
                    this,
                    mobileNumber,
                    code,
                    result -> {
                        hideLoading();

                        SnappySingleton.getInstance().setUser(this, result);

                        setResult(RESULT_OK, null);
                        finish();
                    }, error -> {
                        // There is no hideLoading call here because handleLoginError hides the
                        // loading indicator itself.
                        handleLoginError(error);
                    }

            );
        }
    }

    private void handleLoginError(@Nullable ErrorREST error) {
        hideLoading();
        verifyField.setText("");
        if(error != null && error.errorCode != null){
            // When an error code is present, a status from 400 up to 498 is read as a wrong code
            // (for example, 401). Any other status shows the server message.
            if(error.statusCode >= 400 && error.statusCode < 499) {
                Toast.makeText(this, R.string.error_invalid_verification_code, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } else {
            // No error object, or one without an error code, also counts as a wrong code.
            Toast.makeText(this, R.string.error_invalid_verification_code, Toast.LENGTH_SHORT).show();
        }
    }
}

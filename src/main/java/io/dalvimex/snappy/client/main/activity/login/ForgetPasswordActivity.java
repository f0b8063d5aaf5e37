/*
 * Lets the user request a password-reset email. The typed address is checked locally against an
 * email pattern, and only a matching address is sent to the server. Success shows a confirmation
 * toast and closes the screen. A server error shows a toast and keeps the screen open, and a
 * non-matching address shows the inline error icon and text.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.regex.Pattern;

public class ForgetPasswordActivity extends AppCompatActivity {


    EditText email;
    ImageView errorIcon;
    TextView errorText;
    LinearLayout sendEmail;

    SnappyActionBarController actionBarController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        actionBarController = new SnappyActionBarController(this);
        // Cancel in the action bar just closes the screen without sending anything.
        actionBarController.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBarController.setCancelVisibility(View.VISIBLE);
        actionBarController.setTitle(getString(R.string.forget_password));

        email = findViewById(R.id.forget_psw_email);
        errorIcon = findViewById(R.id.forget_psw_email_error_icon);
        errorText = findViewById(R.id.forget_psw_email_error_text);
        sendEmail = findViewById(R.id.forget_psw_send);
        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailText = email.getText().toString();
                // Any earlier error is cleared before checking again, so a corrected address hides
                // the warning.
                errorIcon.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                if (isValidEmailAddress(emailText)) {
                    SnappyRESTClient.resetPasswordEmail(
                            ForgetPasswordActivity.this,
                            emailText,
                            new AsyncTaskCallback<Boolean>() {
                                @Override
                                public void onCallback(Boolean result) {
                                    // The Boolean result is not inspected; any success callback
                                    // counts as sent.
                                    Toast.makeText(ForgetPasswordActivity.this, R.string.email_sent, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            },
                            new AsyncTaskCallback<ErrorREST>() {
                                @Override
                                public void onCallback(ErrorREST error) {
                                    UIUtils.showToastError(ForgetPasswordActivity.this, error, R.string.error_recover_password);
                                }
                            }
                    );
                } else {
                    errorIcon.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}" +
                "\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        // matches requires the whole string to fit the pattern, not just a substring.
        return m.matches();
    }
}

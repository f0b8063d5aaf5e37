/*
 * Collects a new password twice and sends it with the token of the user carried in the intent.
 * onCreate reads that user and wires the action bar's buttons and the two fields. Done runs
 * onDone, which checks the fields locally and only then calls the server. The server's callbacks
 * end the loading state and then either finish the screen or show an error.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

/**
 * Sets a new password for the user signed in through a password-reset link. The password is typed
 * twice; Done sends it, and success returns RESULT_OK.
 */
public class ResetPasswordActivity extends SnappyActivity {

    /**
     * The user returned by the reset link's hash login; its token authorises the change.
     */
    public static final String INTENT_USER_KEY = "user";

    UserREST user;
    EditText password;
    EditText confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so that onDone can use the user's token and email for the request.
        user = getIntent().getParcelableExtra(INTENT_USER_KEY);
        setContentView(R.layout.activity_reset_password);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.s_reset_password_title);
        actionBarController.setCancelVisibility(View.VISIBLE);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setCancelClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        actionBarController.setDoneClickListener(v -> onDone());

        password = findViewById(R.id.reset_password_new);
        confirmPassword = findViewById(R.id.reset_password_confirm);
    }

    private void onDone() {
        String newPassword = password.getText().toString();
        // Errors from an earlier try are cleared first, so only the check that fails now shows a
        // message.
        password.setError(null);
        confirmPassword.setError(null);
        // The empty check comes before the match check, so two empty fields give the
        // empty-password error rather than a mismatch.
        if (TextUtils.isEmpty(newPassword)) {
            password.setError(getString(R.string.s_reset_password_empty));
            return;
        }
        if (!newPassword.equals(confirmPassword.getText().toString())) {
            confirmPassword.setError(getString(R.string.s_reset_password_mismatch));
            return;
        }

        // Both checks have passed at this point; the loading state set here is ended in each of
        // the two callbacks.
        UIUtils.hideKeyboard(this);
        showLoading();
        // The change-password URL takes the account's email as its id.
        SnappyRESTClient.resetPassword(this, user, user.getEmail(), newPassword,
                result -> {
                    hideLoading();
                    Toast.makeText(this, R.string.s_reset_password_done, Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the caller the password was changed; the cancel button sends
                    // RESULT_CANCELED instead.
                    setResult(RESULT_OK);
                    finish();
                },
                error -> {
                    hideLoading();
                    UIUtils.showToastError(this, error, R.string.s_error_reset_password);
                });
    }
}

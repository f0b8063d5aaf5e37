/*
 * Shows the user's QR code and keeps it current while the screen is in front; the code is built
 * locally from a token fetched from the server. onResume turns refreshing on and fetches at once.
 * Each reply schedules the next fetch on a Handler, one minute before the token expires, or after
 * 60 seconds when no code came back. onPause turns refreshing off and drops any pending run. The
 * qrCodeRefreshActive flag and the Handler are the shared state that keeps a queued run from
 * fetching after the screen has left the foreground.
 */
package io.dalvimex.snappy.client.main.activity.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.user.UserQRCode;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import net.glxn.qrgen.android.QRCode;

public class QRCodeActivity extends SnappyActivity
{
    SnappyActionBarController actionBarController;
    ImageView qrCode;
    TextView qrCodeRefreshLabel;
    ProgressBar qrCodeProgress;
    /**
     * A Handler built with no Looper uses the thread that creates the activity, which is the main
     * thread, so delayed runs come back on the UI thread.
     */
    Handler qrCodeRefreshHandler = new Handler();
    boolean qrCodeRefreshActive;
    Runnable qrCodeRefreshRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The flag is checked when a delayed run fires, so a run that was posted by a reply
            // arriving after onPause does nothing.
            if (qrCodeRefreshActive) {
                refreshQRCode();
            }
        }
    };

    public QRCodeActivity()
    {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_qrcode);

        actionBarController = new SnappyActionBarController(this);
        actionBarController.setPreviousVisibility(View.GONE);
        actionBarController.setNextVisibility(View.GONE);
        actionBarController.setCancelVisibility(View.GONE);
        actionBarController.setDoneVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.account_qr_code);
        actionBarController.setDoneClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        qrCode = findViewById(R.id.qrcode_image);
        qrCodeRefreshLabel = findViewById(R.id.qrcode_refresh_label);
        qrCodeProgress = findViewById(R.id.qr_code_progress);
    }

    private void refreshQRCode()
    {
        qrCodeProgress.setVisibility(View.VISIBLE);
        // Any pending run is removed first. That way a refresh started from onResume while a run
        // is queued does not leave two timers chained.
        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);

        // No network call is made once the activity is no longer valid.
        if (!UIUtils.isActivityStillValid(this)) {
            return;
        }

        SnappyRESTClient.getUserQRCode(this, new AsyncTaskCallback<UserQRCode>()
        {
            @Override
            public void onCallback(@Nullable UserQRCode result)
            {
                // The reply can arrive after the screen is gone. Views are touched only while the
                // activity is still valid, and no further refresh is scheduled otherwise.
                if (!UIUtils.isActivityStillValid(QRCodeActivity.this)) {
                    return;
                }

                qrCodeProgress.setVisibility(View.GONE);
                // A null result without an error is shown as unavailable and retried after one
                // minute. The previous code image stays on screen in this case.
                if (result == null) {
                    Toast.makeText(QRCodeActivity.this, R.string.rewards_qrcode_currently_unavailable,
                            Toast.LENGTH_LONG).show();
                    qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);
                    qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, 60*1000L);
                    return;
                }

                // The QR encodes a fixed web address followed by the token. It is scaled to the
                // ImageView's current width and height.
                Bitmap resizedBitmap = UIUtils.BITMAP_RESIZER(
                        QRCode.from("https://rewards-app.example/app/user/" + result.qrCodeToken).bitmap(),
                        qrCode.getWidth(), qrCode.getHeight());

                qrCode.setImageBitmap(resizedBitmap);
                // Refresh one minute before the token expires, but never sooner than 15 seconds.
                // An expiry of 300 gives 240, and an expiry of 70 gives 10, which is raised to 15;
                // zero or negative expiries also give 15.
                int refreshInSeconds = result.expiredTimeInSeconds - 60;
                if (refreshInSeconds < 15) {
                    refreshInSeconds = 15;
                }
                qrCodeRefreshLabel.setText(getString(R.string.rewards_qr_code_refresh, refreshInSeconds));
                qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, refreshInSeconds * 1000L);
            }
        }, new AsyncTaskCallback<ErrorREST>()
        {
            @Override
            public void onCallback(@Nullable ErrorREST result)
            {
                if (!UIUtils.isActivityStillValid(QRCodeActivity.this)) {
                    return;
                }

                qrCodeProgress.setVisibility(View.GONE);
                // On error the image is removed, unlike in the null-result case above, and a retry
                // follows in 60 seconds.
                qrCode.setImageDrawable(null);
                qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);

                int refreshInSeconds = 60;
                UIUtils.showToastError(QRCodeActivity.this, result,
                        R.string.rewards_qrcode_currently_unavailable);
                qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, refreshInSeconds * 1000L);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        qrCodeRefreshActive = true;
        refreshQRCode();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Both steps are needed: removeCallbacks drops the run already queued, and the cleared
        // flag stops any run that a late reply posts after this point.
        qrCodeRefreshActive = false;
        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);
    }
}

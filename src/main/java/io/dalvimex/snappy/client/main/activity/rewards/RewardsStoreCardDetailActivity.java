/*
 * Shows one store's rewards card with a user QR code that keeps itself current. onCreate reads the
 * card from the intent extra, wires the close and history buttons and picks the header image. Each
 * onResume calls refreshQRCode, which asks the server for a token; on success, QRGenTask draws the
 * bitmap off the main thread. The success or error reply then posts qrCodeRefreshRunnable on
 * qrCodeRefreshHandler so the cycle repeats. onPause sets paused and removes the pending runnable,
 * which ends the cycle until the next resume.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.lang.ref.WeakReference;

import net.glxn.qrgen.android.QRCode;

public class RewardsStoreCardDetailActivity extends SnappyActivity {
    public static final String INTENT_REWARDS_ITEM = "rewardsItem";

    /**
     * Card passed in by the caller; it may be null when the launching intent carried no extra.
     */
    CustomerStoreRewardsREST rewardsItem;

    ImageView headerImage;
    ProgressBar qrCodeProgress;
    ImageView qrCode;
    TextView qrCodeRefreshLabel;
    ImageButton closeBtn;
    Button historyBtn;


    /**
     * Built with no looper argument during construction, so it binds to the main thread's looper
     * and the runnable runs on the UI thread.
     */
    Handler qrCodeRefreshHandler = new Handler();
    /**
     * Each run fetches a fresh token, and that reply schedules the next run, so the refresh keeps
     * looping.
     */
    Runnable qrCodeRefreshRunnable = () -> refreshQRCode();
    /**
     * Set while the screen is paused, so a late reply does not schedule another refresh.
     */
    boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_store_card_detail);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Null when the extra is missing; the history button then does nothing and the header
        // falls back to the bundled background.
        CustomerStoreRewardsREST item = getIntent().getParcelableExtra(INTENT_REWARDS_ITEM);

        headerImage = findViewById(R.id.rewards_header_image);
        qrCodeProgress = findViewById(R.id.rewards_qr_code_progress);
        qrCode = findViewById(R.id.rewards_qr_code);
        qrCodeRefreshLabel = findViewById(R.id.rewards_qr_code_refresh_label);

        closeBtn = findViewById(R.id.rewards_close);
        closeBtn.setOnClickListener((view) -> finish());

        historyBtn = findViewById(R.id.rewards_history);
        historyBtn.setOnClickListener((view) -> {
            if (item == null) {
                // do nothing
                return;
            }

            Intent intent = new Intent(RewardsStoreCardDetailActivity.this, RewardsHistoryActivity.class);
            // The history screen receives plain store fields rather than the card object; the card
            // image URL travels under the key storeImage.
            intent.putExtra("storeId", item.storeId);
            intent.putExtra("storeName", item.storeName);
            intent.putExtra("storeImage", item.rewardsCardUrl);

            startActivity(intent);

            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });

        //
        // Update UI based on stored item
        //

        setRewardsItem(item);
    }

    /**
     * White-labeled apps always use the bundled background; other apps load the card URL, using
     * that background as the placeholder and when the URL is empty.
     */
    @SuppressLint("SetTextI18n")
    private void setRewardsItem(@Nullable CustomerStoreRewardsREST item) {
        //
        // Load the header image
        //

        if (Utils.isWhiteLabeledApp(this)) {
            headerImage.setImageResource(R.drawable.rewards_card_bg);
        } else {
            if (item == null || TextUtils.isEmpty(item.rewardsCardUrl)) {
                headerImage.setImageResource(R.drawable.rewards_card_bg);
            } else {
                ImageLoader.loadImage(this, headerImage, item.rewardsCardUrl, R.drawable.rewards_card_bg);
            }
        }

        this.rewardsItem = item;
        historyBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Progress is shown before the validity check, so an invalid activity leaves the spinner
     * visible.
     */
    private void refreshQRCode() {
        qrCodeProgress.setVisibility(View.VISIBLE);

        // Clearing any queued run first keeps at most one refresh pending, even when onResume and
        // a timer fire close together.
        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);

        if (!UIUtils.isActivityStillValid(this)) {
            return;
        }

        SnappyRESTClient.getUserQRCode(this, qr -> {

            // A reply that arrives after pause is dropped here, so it neither touches the views
            // nor re-arms the timer that onPause cancelled.
            if (!UIUtils.isActivityStillValid(RewardsStoreCardDetailActivity.this) || paused) {
                return;
            }

            // A successful reply with no body is retried after one minute, the same as an error.
            if (qr == null) {
                Toast.makeText(RewardsStoreCardDetailActivity.this, R.string.rewards_qrcode_currently_unavailable, Toast.LENGTH_LONG).show();

                qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);
                qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, 60 * 1000);
                qrCodeProgress.setVisibility(View.GONE);
                return;
            }

            String url = "https://qrapp.example/app/user/" + qr.qrCodeToken;

            // The bitmap is sized to the image view's current width and height, read at reply
            // time.
            new QRGenTask(url, RewardsStoreCardDetailActivity.this, qrCode.getWidth(), qrCode.getHeight()).execute();

            // Refresh one minute before expiry, but not sooner than 15 seconds
            int offset = 60;
            // Example: an expiry of 300 seconds gives a refresh in 240 seconds; an expiry of 50
            // gives -10, which is raised to 15.
            int seconds = qr.expiredTimeInSeconds - offset;

            if (seconds < 15) {
                seconds = 15;
            }

            qrCodeRefreshLabel.setText(getString(R.string.rewards_qr_code_refresh, seconds));
            qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, seconds * 1000);
        }, rest -> {
            // On error the old code image is cleared, so a possibly expired code is not left on
            // screen, and another try is made one minute later.
            if (!UIUtils.isActivityStillValid(RewardsStoreCardDetailActivity.this) || paused) {
                return;
            }

            qrCodeProgress.setVisibility(View.GONE);
            qrCode.setImageDrawable(null);

            qrCodeRefreshLabel.setText(R.string.rewards_qrcode_currently_unavailable);
            UIUtils.showToastError(RewardsStoreCardDetailActivity.this, rest, R.string.rewards_qrcode_currently_unavailable);

            qrCodeRefreshHandler.postDelayed(qrCodeRefreshRunnable, 60 * 1000);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        // Each return to the foreground fetches a new code right away instead of waiting for the
        // old timer.
        refreshQRCode();
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
        qrCodeRefreshHandler.removeCallbacks(qrCodeRefreshRunnable);
    }

    /**
     * Static, and it holds the activity only through a weak reference, so a slow render does not
     * keep a closed screen in memory.
     */
    private static class QRGenTask extends AsyncTask<Void, Void, Bitmap> {
        private String url;
        private int width, height;
        private WeakReference<RewardsStoreCardDetailActivity> activityReference;

        QRGenTask(String url, RewardsStoreCardDetailActivity activityContext, int width, int height) {
            this.activityReference = new WeakReference<>(activityContext);
            this.url = url;

            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return QRCode.from(url).withSize(width, height).bitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            RewardsStoreCardDetailActivity activity = activityReference.get();
            // A result for a screen that is gone or finishing is discarded.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.qrCode.setImageBitmap(bitmap);
            activity.qrCodeProgress.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows one reward item together with a QR code for redeeming it. onCreate reads the item and the
 * customer id from the intent, fills in the title and description, and builds the redeem URL from
 * the id. Once the QR view has been laid out, QRGenTask renders a bitmap of that URL sized to the
 * view on a background thread. It then sets the bitmap on the view and hides the progress bar.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.StoreRewardItem;
import io.dalvimex.snappy.util.SnappyActivity;

import java.lang.ref.WeakReference;

import net.glxn.qrgen.android.QRCode;

public class RewardsQRActivity extends SnappyActivity {

    public static final String INTENT_ITEM = "item";
    public static final String INTENT_CUSTOMERID = "customerId";

    ImageView qrCode;
    ProgressBar qrProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        setContentView(R.layout.activity_rewards_qr);

        // The intent must carry INTENT_ITEM, since item is used below without a null check.
        StoreRewardItem item = getIntent().getParcelableExtra(INTENT_ITEM);
        String userId = getIntent().getStringExtra(INTENT_CUSTOMERID);


        findViewById(R.id.action_bar_back).setOnClickListener(v -> onBackPressed());

        TextView itemTitle = findViewById(R.id.item_title);
        TextView itemDescription = findViewById(R.id.item_description);
        qrCode = findViewById(R.id.item_qr_code);

        itemTitle.setText(item.getTitle());
        itemDescription.setText(item.getDescription());

        String url = item.getRedeemURL(userId);


        qrProgress = findViewById(R.id.qr_code_progress);
        qrProgress.setVisibility(View.VISIBLE);

        // The view's width and height are 0 before layout, so generation waits for the first
        // layout pass and then removes the listener so only one task starts.
        qrCode.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                // Wait until layout so the QR code can be sized to the view
                @Override
                public void onGlobalLayout() {
                    // Ensure we call this only once
                    qrCode.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

                    new QRGenTask(url, RewardsQRActivity.this, qrCode.getWidth(), qrCode.getHeight()).execute();
                }
            }
        );
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * It is static and holds the activity only weakly, so a pending task does not keep a closed
     * activity in memory.
     */
    public static class QRGenTask extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<RewardsQRActivity> activityReference;
        private String url;
        private int width;
        private int height;

        QRGenTask(String url, RewardsQRActivity activity, int width, int height) {
            this.activityReference = new WeakReference<>(activity);
            this.url = url;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs on a background thread and encodes the URL into a bitmap at the view's exact
            // pixel size.
            return QRCode.from(url).withSize(width, height).bitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            RewardsQRActivity activity = activityReference.get();
            // Drops the result if the activity has been collected or is finishing, so no views of
            // a closed screen are touched.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.qrCode.setImageBitmap(bitmap);
            activity.qrProgress.setVisibility(View.GONE);
        }
    }
}

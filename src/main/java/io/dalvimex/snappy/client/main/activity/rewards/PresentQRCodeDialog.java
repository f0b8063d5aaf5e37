/*
 * Shows a QR code for a URL passed in the launching Intent, along with an optional title and
 * message, and a close button that finishes the activity. Callers build the Intent with
 * getCreateIntent. onCreate shows a progress spinner and waits for the first layout pass of the
 * image view so that its real pixel size is known. It then starts QRGenTask, which builds a bitmap
 * of exactly that size on a background thread and, on the main thread, puts it in the image view
 * and hides the spinner.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;

import java.lang.ref.WeakReference;

import net.glxn.qrgen.android.QRCode;

public class PresentQRCodeDialog extends AppCompatActivity
{
    /**
     * Extra keys shared by getCreateIntent, which writes them, and onCreate, which reads them
     * back.
     */
    private static final String INTENT_URL = "qr_url";
    private static final String INTENT_TITLE = "title";
    private static final String INTENT_MESSAGE = "message";

    ImageView qrCode;
    ProgressBar qrProgress;

    /**
     * Title and message may be null; the URL is required because QRGenTask encodes it directly.
     */
    public static Intent getCreateIntent(@NonNull Context context, @Nullable String title, @Nullable String message, @NonNull String url)
    {
        Intent intent = new Intent(context, PresentQRCodeDialog.class);
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_MESSAGE, message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_present_qrcode_dialog);

        qrCode = findViewById(R.id.qr_code);
        qrProgress = findViewById(R.id.qr_code_progress);
        qrProgress.setVisibility(View.VISIBLE);

        // Before the first layout the view's width and height are still 0, so generation is
        // deferred until layout has measured the view.
        qrCode.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first thing so later layout passes don't start another generation task.
                qrCode.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                String url = getIntent().getStringExtra(INTENT_URL);
                int width = qrCode.getWidth();
                int height = qrCode.getHeight();

                //create qr code, do it off main thread
                new QRGenTask(url, PresentQRCodeDialog.this, width, height).execute();
            }
        });

        findViewById(R.id.close).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(INTENT_TITLE));
        ((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra(INTENT_MESSAGE));
    }

    /**
     * Static nested class, so the task holds no implicit reference to the activity; it reaches the
     * views only through the weak reference.
     */
    public static class QRGenTask extends AsyncTask<Void, Void, Bitmap>
    {
        private String url;
        private int width;
        private int height;

        /**
         * Lets the activity be collected if it is destroyed while the bitmap is still being built.
         */
        private WeakReference<PresentQRCodeDialog> activityReference;

        // only retain a weak reference to the activity
        QRGenTask(String url, PresentQRCodeDialog context, int width, int height)
        {
            activityReference = new WeakReference<>(context);
            this.url = url;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // Runs off the main thread; the bitmap is sized to the measured view, for example 600
            // by 600 pixels for a 600 by 600 view.
            return QRCode.from(url).withSize(width, height).bitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            PresentQRCodeDialog activity = activityReference.get();

            // The activity may have been collected or closed while the task ran; in that case the
            // bitmap is dropped and no view is touched.
            if (activity == null || activity.isFinishing()) return;

            activity.qrCode.setImageBitmap(bitmap);
            activity.qrProgress.setVisibility(View.GONE);
        }
    }
}

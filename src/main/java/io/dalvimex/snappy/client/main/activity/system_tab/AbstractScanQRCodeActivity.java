/*
 * Runs a camera scan screen whose result a subclass decides. onCreate sets up the action bar,
 * builds qrEader with a detection processor, and either requests camera permission or starts the
 * reader at once; onResume starts it again and onPause releases it. For each batch of detections,
 * the processor scales every barcode's box from camera preview to surface view coordinates and
 * checks it against the centre view port. It passes the text of a barcode inside the box to
 * getQRResult. The first non-empty answer goes back to the caller under INTENT_QRCODE_URL_KEY with
 * RESULT_OK, and the activity finishes.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.qrcode.MyQRReader;

public abstract class AbstractScanQRCodeActivity extends SnappyActivity {
    /**
     * Extra key under which the accepted scan result is put in the result intent; callers read the
     * result back with the same key.
     */
    public static final String INTENT_QRCODE_URL_KEY = "qrCodeUrl";
    private MyQRReader qrEader;
    private SurfaceView surfaceView;
    SnappyActionBarController actionBarController;
    protected TextView instructions;
    protected View centerView;

    public AbstractScanQRCodeActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        actionBarController = new SnappyActionBarController(this);
        actionBarController.setCancelVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.scan_qr_code_title);
        actionBarController.setCancelClickListener(v -> finish());

        surfaceView = findViewById(R.id.camera_view);
        centerView = findViewById(R.id.view_port);
        // The processor is the only path that ends this screen with RESULT_OK; detections outside
        // the centre box or rejected by getQRResult are ignored and scanning goes on.
        qrEader = new MyQRReader.Builder(this, surfaceView, new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> detectedItems = detections.getDetectedItems();
                for(int i = 0; i < detectedItems.size(); i++) {
                    Barcode barcode = detectedItems.valueAt(i);
                    // Only a barcode lying wholly inside the view port counts, so codes partly in
                    // view or elsewhere in the frame are skipped.
                    if (isQRCodeWithinCenterBox(barcode)) {
                        //found a qr code with in the center box of the view
                        //return the result back
                        String url = getQRResult(barcode.displayValue);
                        if (!TextUtils.isEmpty(url)) {
                            Intent intent = new Intent();
                            intent.putExtra(INTENT_QRCODE_URL_KEY, url);
                            setResult(RESULT_OK, intent);
                            finish();
                            // Returning stops the loop, so only one result is set even when
                            // several barcodes in the same batch qualify.
                            return;
                        }
                    }
                }
            }
        }).facing(0).enableAutofocus(true).height(surfaceView.getHeight())
                .width(surfaceView.getWidth()).build();

        if(ContextCompat.checkSelfPermission(AbstractScanQRCodeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request Permission if we don't have access to the camera in the app settings
            // if we do have access, init and start qrEader immediately
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, AppConstants.INTENT_REQUEST_CODE_CAMERA_PERMISSION);
        } else {
            // We already have permission, init the qrEader
            qrEader.initAndStart(surfaceView);
        }
        instructions = findViewById(R.id.scan_instruction);

    }

    /**
     * Maps the decoded barcode text to the value sent back; returning null or an empty string
     * rejects that barcode and scanning continues.
     */
    @Nullable
    public abstract String getQRResult(String result);

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              @NonNull String permissions[], @NonNull int[] grantResults) {
        // Denial or a cancelled request finishes without calling setResult, so the caller gets the
        // platform default RESULT_CANCELED; any other request code is passed to the superclass.
        switch (requestCode) {
            // camera permission request
            case AppConstants.INTENT_REQUEST_CODE_CAMERA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    qrEader.doInit();
                } else {
                    finish();
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Check if the barcode, scaled from the camera preview to the surface view, is within the center box
     */
    private boolean isQRCodeWithinCenterBox(@NonNull Barcode barcode) {
        Rect centerRect = new Rect(centerView.getLeft(), centerView.getTop(), centerView.getRight(), centerView.getBottom());

        Rect barcodeBoundingBox = barcode.getBoundingBox();
        // Scales the barcode box from camera preview pixels to surface view pixels so it can be
        // compared with the view port's bounds.
        Size previewSize = qrEader.getCameraPreviewSize();
        float widthScale;
        float heightScale;
        // Taking min and max of the preview sides means the order in which the preview size lists
        // them does not matter; in portrait the short side spans the view's width. Example:
        // preview 1280x720 on a 1080x1920 portrait view gives widthScale 1080/720 = 1.5 and
        // heightScale 1920/1280 = 1.5, so a box (100,200,300,400) becomes (150,300,450,600).
        if (UIUtils.isPortaitMode(this)) {
            widthScale = surfaceView.getWidth()/ Math.min((float) previewSize.getHeight(), (float) previewSize.getWidth());
            heightScale = surfaceView.getHeight()/ Math.max((float) previewSize.getHeight(), (float) previewSize.getWidth());
        } else {
            widthScale = surfaceView.getWidth() / Math.max((float) previewSize.getHeight(), (float) previewSize.getWidth());
            heightScale = surfaceView.getHeight() / Math.min((float) previewSize.getHeight(), (float) previewSize.getWidth());
        }

        Rect transformedCloseUpBound = new Rect(
                (int)((float)barcodeBoundingBox.left * widthScale),
                (int)((float)barcodeBoundingBox.top * heightScale),
                (int)((float)barcodeBoundingBox.right * widthScale),
                (int)((float)barcodeBoundingBox.bottom * heightScale));

        // Rect.contains is true only when the scaled box lies entirely within the centre
        // rectangle, edges included.
        return centerRect.contains(transformedCloseUpBound);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting here means the camera runs whenever the screen returns to the foreground,
        // including after onPause released it.
        qrEader.initAndStart(surfaceView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause frees the camera while the screen is hidden; onResume starts it
        // again.
        qrEader.releaseAndCleanup();
    }

}

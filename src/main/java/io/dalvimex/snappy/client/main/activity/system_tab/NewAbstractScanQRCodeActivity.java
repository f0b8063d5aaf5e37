/*
 * Shows a scanner view that decodes QR codes and hands each decoded text to the subclass through
 * getQRResult. onCreate limits the scanner to QR codes and requests camera permission when it is
 * missing. onResume registers this activity as the result handler and starts the back-facing
 * camera, and onPause stops it. An accepted code is returned under INTENT_QRCODE_URL_KEY with
 * RESULT_OK. A rejected one shows getErrorString in the error view, and scanning continues.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public abstract class NewAbstractScanQRCodeActivity extends SnappyActivity implements ZXingScannerView.ResultHandler {
    public static final String INTENT_QRCODE_URL_KEY = "qrCodeUrl";

    private ZXingScannerView mScannerView;
    SnappyActionBarController actionBarController;
    protected TextView instructions;
    protected TextView errors;
    protected View centerView;

    public NewAbstractScanQRCodeActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_abstract_scan_qrcode);

        actionBarController = new SnappyActionBarController(this);
        actionBarController.setCancelVisibility(View.VISIBLE);
        actionBarController.setTitle(R.string.scan_qr_code_title);
        actionBarController.setCancelClickListener(v -> finish());

        centerView = findViewById(R.id.view_port);

        mScannerView = findViewById(R.id.camera_view);
        List<BarcodeFormat> list = new ArrayList<>();
        list.add(BarcodeFormat.QR_CODE);
        // Limiting the formats to QR_CODE means handleResult never receives other barcode types.
        mScannerView.setFormats(list);
        if (ContextCompat.checkSelfPermission(NewAbstractScanQRCodeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, AppConstants.INTENT_REQUEST_CODE_CAMERA_PERMISSION);
        }
        instructions = findViewById(R.id.scan_instruction);
        errors = findViewById(R.id.scan_error);
    }

    /**
     * Returns the value sent back for a decoded text; null or empty rejects the code and shows the
     * error message.
     */
    public abstract @Nullable String getQRResult(String result);

    /**
     * Message shown in the error view each time a scanned code is rejected.
     */
    public abstract String getErrorString();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // camera permission request
            case AppConstants.INTENT_REQUEST_CODE_CAMERA_PERMISSION:
                // the camera itself is started in onResume
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Without camera access the screen cannot scan, so it finishes and the caller
                    // gets the default RESULT_CANCELED.
                    finish();
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set on every resume, before the camera starts, so each scan result
        // reaches handleResult.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.setAutoFocus(true);

        // Start camera on resume
        int id = Utils.getBackFacingCameraId();
        mScannerView.startCamera(id);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        String url = getQRResult(rawResult.getText());
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_QRCODE_URL_KEY, url);
            setResult(RESULT_OK, intent);
            errors.setVisibility(View.GONE);
            finish();
        } else {
            errors.setText(getErrorString());
            errors.setVisibility(View.VISIBLE);
            // The scanner view stops delivering results after one is handled; resuming the preview
            // lets the user try another code while the error stays visible.
            mScannerView.resumeCameraPreview(this);
        }
    }
}

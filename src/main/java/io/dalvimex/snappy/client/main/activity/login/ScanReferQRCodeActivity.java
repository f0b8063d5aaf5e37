/*
 * Scans a referral QR code with the shared scanning screen, showing referral instructions and
 * accepting only text that starts with the referral prefix.
 */
package io.dalvimex.snappy.client.main.activity.login;

import android.os.Bundle;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.AbstractScanQRCodeActivity;
import io.dalvimex.snappy.util.AppConstants;

public class ScanReferQRCodeActivity extends AbstractScanQRCodeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instructions.setText(getString(R.string.scan_refer_qr_instruction, getString(R.string.app_name)));
    }

    /*
     * Extract output from text
     * */
    @Override
    @Nullable
    public String getQRResult(String text) {
        if (text.startsWith(AppConstants.REFER_ROOT)) {
            // Skips the prefix plus one more character and returns what follows. Text without the
            // prefix yields null.
            return text.substring(AppConstants.REFER_ROOT.length() + 1);
        }
        return null;

    }
}

package io.dalvimex.snappy.client.main.activity.system_tab;

import android.os.Bundle;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.Utils;

import java.net.URL;
import java.util.List;

/**
 * Accepts store QR codes and returns the path after the scan prefix, such as a store id optionally
 * followed by "/" and a table.
 */
public class ScanStoreQRCodeActivity extends NewAbstractScanQRCodeActivity {
    public static final String INTENT_STORE_ID = "storeId";

    @Nullable
    String storeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeId = getIntent().getStringExtra(INTENT_STORE_ID);
        instructions.setText(getString(R.string.scan_store_qr_instruction, getString(R.string.app_name)));
    }

    @Override
    @Nullable
    public String getQRResult(String result) {
        String url = null;
        try {
            // Only the URL path is used; host and query are ignored. A value that is not a URL
            // throws and is caught below, returning null.
            url = new URL(result).getPath();

            if (url.startsWith(AppConstants.OLD_SCAN_PATH)) {
                url = url.substring(AppConstants.OLD_SCAN_PATH.length());
            } else if (url.startsWith(AppConstants.SCAN_PATH)) {
                url = url.substring(AppConstants.SCAN_PATH.length());
            } else if (url.startsWith(AppConstants.WEB_SCAN_PATH)) {
                // Check for the white-label group
                String whiteLabelGroupId = Utils.getWhiteLabelGroupId(this);
                url = url.substring(AppConstants.WEB_SCAN_PATH.length());
                String[] tokens = url.split("/");
                // The remainder must split into at least three parts. The first is checked against
                // the group, the second is not read, and the third plus an optional fourth form
                // the result. For example "a/b/42/7" gives "42/7"; anything past the fourth part
                // is dropped.
                if (tokens.length < 3) {
                    return null;
                }
                if (whiteLabelGroupId != null && !whiteLabelGroupId.equals(tokens[0])) {
                    // HACK at the app level, check for the white-labeled Scan ID too
                    List<String> whiteLabelScanId = Utils.getWhiteLabelScanId(this);
                    if (!whiteLabelScanId.contains(tokens[0])) {
                        return null;
                    }
                }
                // Parts beyond index 3 are not part of the result.
                url = tokens.length == 3 ? tokens[2] : tokens[2] + "/" + tokens[3];
            } else {
                url = null;
            }

            if (url != null) {
                String[] parts = url.split("/");
                if (parts.length >= 1) {
                    // Could include a tableId so we need to isolate the storeId
                    if (storeId == null) {
                        // Scan for the current store user is at
                        return url;
                    } else {
                        // With a store id set, only that store is accepted, and any other store
                        // returns null. The code must then be exactly store/table with a table
                        // that parses as an int: "42/7" passes, while "42" and "42/a" fail.
                        String scanStoreId = parts[0];
                        if (storeId.equals(scanStoreId)) {
                            if (parts.length != 2) {
                                return null;
                            }
                            // The Store id matches the current store user is at
                            // check for a valid table number
                            try {
                                Integer.valueOf(parts[1]);
                                return url;
                            } catch (NumberFormatException e) {
                                return null;
                            }
                        }
                    }
                }
            }

            return null;
        } catch (Exception ex) {
            // Any parsing or url errors mean the code isn't a store code
            return null;
        }
    }

    @Override
    public String getErrorString() {
        return getString(R.string.error_store_qrcode);
    }
}

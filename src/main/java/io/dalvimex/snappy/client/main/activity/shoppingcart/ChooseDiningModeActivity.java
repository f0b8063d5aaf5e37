/*
 * Lets the user pick how an order is served (dine-in, order ahead, pickup or delivery) and reports
 * the choice back to the screen that started it. Only the modes the store's features allow are
 * shown. Order ahead, pickup and delivery set the order type and open DeliveryActivity, whose
 * answer onActivityResult turns into this screen's own result. Dine-in instead opens the store QR
 * scanner and reads a table number from the scanned value. It reads order and store from its base
 * class and leaves at once when either is null.
 */
package io.dalvimex.snappy.client.main.activity.shoppingcart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.DeliveryActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.main.view.StoreActionButton;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.AppConstants;

public class ChooseDiningModeActivity extends ShoppingCartBaseActivity {

    /**
     * Result codes sent back to the caller. The values 6 and 7 differ from the platform's
     * RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a dine-in choice from an
     * order-ahead finish.
     */
    public static final int RESULT_DINE_IN = 6;
    public static final int RESULT_ORDER_AHEAD = 7;

    StoreActionButton dineInBtn;
    StoreActionButton orderAheadBtn;
    StoreActionButton pickupBtn;
    StoreActionButton deliveryBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionTitle(R.string.choose_dining_mode_title);
        setContentView(R.layout.activity_choose_dining_mode);
        dineInBtn = findViewById(R.id.dining_mode_dine_in);
        orderAheadBtn = findViewById(R.id.dining_mode_order_ahead);
        pickupBtn  = findViewById(R.id.dining_mode_pickup);
        deliveryBtn  = findViewById(R.id.dining_mode_delivery);

        dineInBtn.setTitleAlignmentCenter(false);
        orderAheadBtn.setTitleAlignmentCenter(false);
        pickupBtn.setTitleAlignmentCenter(false);
        deliveryBtn.setTitleAlignmentCenter(false);

        // Nothing here can work without an order and a store, so the user sees a general error and
        // the screen backs out. Returning before the feature checks and listeners keeps them from
        // touching the null fields.
        if (order == null || store == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        // Each mode the store does not support is removed with GONE rather than INVISIBLE, so the
        // remaining buttons close up with no gaps.
        if (!store.getFeatures().isDineInSupported()) {
            dineInBtn.setVisibility(View.GONE);
        }

        if (!store.getFeatures().isOrderAheadSupported()) {
            orderAheadBtn.setVisibility(View.GONE);
        }

        if (!store.getFeatures().isPickupSupported()) {
            pickupBtn.setVisibility(View.GONE);
        }

        if (!store.getFeatures().isDeliverySupported()) {
            deliveryBtn.setVisibility(View.GONE);
        }

        dineInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A store without beacon support sends the user to scan the store's QR code to get
                // a table. With beacon support, the button only shows the beacon-not-found toast.
                if (!store.getFeatures().beaconSupported) {
                    Intent intent = new Intent(ChooseDiningModeActivity.this, ScanStoreQRCodeActivity.class);
                    intent.putExtra("storeId", store.getStoreId());
                    startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
                } else {
                    Toast.makeText(ChooseDiningModeActivity.this, R.string.error_dine_in_beacon_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });

        orderAheadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order type is set before DeliveryActivity opens. The three non-dine-in
                // buttons differ only in this value.
                order.setOrderType(OrderREST.ORDER_TYPE.ORDER_AHEAD);
                showDeliveryView();
            }
        });

        pickupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
                showDeliveryView();
            }
        });

        deliveryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
                showDeliveryView();
            }
        });
    }

    /**
     * Opens DeliveryActivity for a result under INTENT_REQUEST_CODE_DELIVERY, sliding it in from
     * the right. Its answer comes back through onActivityResult.
     */
    private void showDeliveryView() {
        Intent intent = new Intent(ChooseDiningModeActivity.this, DeliveryActivity.class);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_DELIVERY);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case AppConstants.INTENT_REQUEST_CODE_DELIVERY:
            // An order-ahead result from DeliveryActivity is passed upward as this screen's
            // RESULT_ORDER_AHEAD (7) and the screen closes. Every other result code goes to the
            // base class's handleActivityFinish.
            if (resultCode == DeliveryActivity.RESULT_ORDER_AHEAD) {
                setResult(ChooseDiningModeActivity.RESULT_ORDER_AHEAD);
                finish();
            } else {
                handleActivityFinish(resultCode, data);
            }
            break;
        case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE:
            // A cancelled scan, or one with no data, is ignored and leaves the user on this
            // screen.
            if (resultCode ==RESULT_OK && data != null) {
                // The scanned value is expected to hold exactly two "/"-separated parts, the second being the table number
                String qrcodeUrl = data.getStringExtra("qrCodeUrl");
                // For example, "store/12" splits into ["store", "12"] and gives table 12. "a/b/12"
                // has three tokens and "store/x" fails parsing, so both show the QR error. Split
                // drops trailing empty strings, so "store/" yields one token and also errors.
                String[] tokens = qrcodeUrl.split("/");
                int numberOfTokens = tokens.length;
                boolean showError = true;
                if (numberOfTokens == 2) {
                    try {
                        int tableId = Integer.valueOf(tokens[1]);
                        // The table number is set only when an order exists, but dine-in is
                        // reported to the caller either way.
                        if (order != null) {
                            order.setTableNumberManually(tableId);
                        }
                        // showError is cleared only after the parse succeeds and the result is
                        // set. A NumberFormatException from valueOf leaves it true, so the toast
                        // below appears.
                        setResult(RESULT_DINE_IN);
                        finish();
                        showError = false;
                    } catch (NumberFormatException e) {
                        // ignore, display error
                    }
                }
                if (showError) {
                    Toast.makeText(this, R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
}

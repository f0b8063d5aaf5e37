/*
 * Collects the customer's phone, name, fulfilment choice, delivery address, notes and scheduled
 * time for the order and store inherited from ShoppingCartBaseActivity. onCreate checks that data,
 * wires the views, preselects pickup or delivery and prefills fields from the signed-in user or
 * saved preferences. Whether the store has its own list of delivery addresses decides, in every
 * method, between free-form address fields and a picked-address label. Tapping continue runs
 * validate, then populateAddressInfo, which copies the fields onto the order and saves delivery
 * info and phone. The screen then either returns RESULT_ORDER_AHEAD to its caller or opens the
 * payment screen.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.shoppingcart.SelectAddressActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.view.StoreActionButton;
import io.dalvimex.snappy.client.model.SnappyAddress;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.DateTimeWheelHandler;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.wheelview.WheelView;

import org.joda.time.LocalDateTime;

public class DeliveryActivity extends ShoppingCartBaseActivity implements DateTimeWheelHandler.DateTimeWheelHandlerListener {

    /**
     * Result code returned to the caller when an order-ahead order is ready, in place of opening
     * the payment screen.
     */
    public static final int RESULT_ORDER_AHEAD = 6;

    WheelView dateWheel;
    WheelView timeWheel;
    DateTimeWheelHandler dateTimeWheelHandler;
    View wheelContainer;

    /**
     * Fulfilment type currently chosen on this screen; it starts as the order's type,
     * onButtonPressed switches it, and populateAddressInfo writes it back onto the order.
     */
    private OrderREST.ORDER_TYPE type;
    private LinearLayout deliveryAddressSection, deliverySelectionSection;
    private TextView scheduledTimeText, deliverySelectionLabel;

    private EditText mobile, customerName, devMsg, address1, address2, city, postCode;
    private StoreActionButton pickupBtn, deliveryBtn;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery);

        // Without an order, a store and an order type nothing below can run, so the screen reports
        // an error and leaves before any view is wired.
        if (order == null || store == null || order.getOrderType() == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }
        type = order.getOrderType();
        if (type == OrderREST.ORDER_TYPE.ORDER_AHEAD) {
            setActionTitle(R.string.order_ahead);
        } else {
            setActionTitle(R.string.take_out);
        }

        deliveryAddressSection = findViewById(R.id.delivery_address_section);
        deliverySelectionSection = findViewById(R.id.delivery_address_selection);
        deliverySelectionLabel = findViewById(R.id.delivery_address_selection_label);
        // The picker gets the current label so it can show the current choice; its answer comes
        // back in onActivityResult under the same request code.
        deliverySelectionSection.setOnClickListener(v -> {
            Intent intent = new Intent(DeliveryActivity.this, SelectAddressActivity.class);
            intent.putExtra("selectedAddress", deliverySelectionLabel.getText().toString());
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SELECT_ADDRESS);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });

        LinearLayout deliveryOptionSection = findViewById(R.id.delivery_option_section);
        pickupBtn = findViewById(R.id.delivery_pickup_btn);
        deliveryBtn = findViewById(R.id.delivery_delivery_btn);

        // optionCount counts the offered options, so the pickup/delivery switch is shown only when
        // both are offered; with pickup alone the count is 1 and the section is hidden.
        if (order.isTakeout()) {
            int optionCount = 0;
            if (store.getFeatures().isPickupSupported()) {
                pickupBtn.setOnClickListener(v -> onButtonPressed(pickupBtn, true));
                optionCount++;
            }

            // When below the minimum, the delivery button is disabled, gets no click listener and
            // shows the order's message, yet still counts as an offered option.
            if (store.getFeatures().isDeliverySupported() && order.getDeliveryStatus() != OrderREST.DELIVERY_STATUS.NOT_SUPPORTED) {
                if (order.getDeliveryStatus() == OrderREST.DELIVERY_STATUS.BELOW_MINIMUM) {
                    deliveryBtn.setButtonEnabled(false);
                    TextView note = findViewById(R.id.delivery_eligible_note);
                    note.setVisibility(View.VISIBLE);
                    note.setText(order.getDeliveryMessage());
                } else {
                    deliveryBtn.setButtonEnabled(true);
                    deliveryBtn.setOnClickListener(v -> onButtonPressed(deliveryBtn, true));
                }
                optionCount++;
            }

            deliveryOptionSection.setVisibility(optionCount > 1 ? View.VISIBLE : View.GONE);
            // Delivery is preset only when the order already asks for delivery and the delivery
            // button takes taps (delivery offered and not below the minimum). Every other case
            // falls back to pickup, even when pickup support was not checked above.
            if (order.getOrderType() == OrderREST.ORDER_TYPE.DELIVERY && deliveryBtn.hasOnClickListeners()) {
                // Presets pass validate as false so the first display does not mark empty fields
                // as errors.
                onButtonPressed(deliveryBtn, false);
            } else {
                onButtonPressed(pickupBtn, false);
            }
        } else {
            // Orders that are not takeout get no switch; the address sections follow the order's
            // own type.
            deliveryOptionSection.setVisibility(View.GONE);
            onSetOrderType(type);
        }

        // A signed-in user's telephone wins even when it is empty; the saved telephone is used
        // only when no user is signed in, while the user's name is used only if non-empty.
        UserREST user = SnappySingleton.getUser();
        PreferenceUtils.DeliveryInfo deliveryInfo = PreferenceUtils.getDeliveryInfo(this);
        mobile = findViewById(R.id.delivery_phone);
        mobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        String telephone = PreferenceUtils.getTelephone(this);
        if (user != null) {
            mobile.setText(user.getTelephone());
        } else if (!TextUtils.isEmpty(telephone)) {
            mobile.setText(telephone);
        }

        customerName = findViewById(R.id.delivery_name);
        String customerNameStr = PreferenceUtils.getCustomerName(this);
        if (user != null && !TextUtils.isEmpty(user.getNameString())) {
            customerName.setText(user.getNameString());
        } else if (!TextUtils.isEmpty(customerNameStr)) {
            customerName.setText(customerNameStr);
        }

        scheduledTimeText = findViewById(R.id.dt_text);
        doneButton = findViewById(R.id.dt_done);
        // The done button is the only control besides the time text that closes the wheels.
        doneButton.setOnClickListener(v -> setWheelVisible(false));

        wheelContainer = findViewById(R.id.wheel_container);
        dateWheel = findViewById(R.id.date_wheel);
        timeWheel = findViewById(R.id.time_wheel);

        address1 = findViewById(R.id.delivery_address1);
        address2 = findViewById(R.id.delivery_address2);
        city = findViewById(R.id.delivery_city);
        postCode = findViewById(R.id.delivery_postcode);
        devMsg = findViewById(R.id.delivery_msg);

        // Saved info fills either the free-form fields or, when the store lists addresses, the
        // label from the selection saved under this store's id, falling back to the placeholder.
        if (deliveryInfo != null) {
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                address1.setText(deliveryInfo.address1);
                address2.setText(deliveryInfo.address2);
                city.setText(deliveryInfo.city);
                postCode.setText(deliveryInfo.postalCode);
            } else {
                String previousSelection = deliveryInfo.deliverySelectionMap.get(store.getStoreId());
                if (!TextUtils.isEmpty(previousSelection)) {
                    deliverySelectionLabel.setText(previousSelection);
                } else {
                    deliverySelectionLabel.setText(R.string.select_address);
                }
            }
            // Notes are kept per store id, so each store brings back its own last note.
            String previousNote = deliveryInfo.deliveryNotes.get(store.getStoreId());
            if (!TextUtils.isEmpty(previousNote)) {
                devMsg.setText(previousNote);
            }
        }

        // Taps toggle the wheels, while focus changes open or close them to match.
        scheduledTimeText.setOnClickListener(v -> {
            if (wheelContainer.getVisibility() == View.GONE) {
                setWheelVisible(true);
            } else {
                setWheelVisible(false);
            }
        });
        scheduledTimeText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                setWheelVisible(true);
            } else {
                setWheelVisible(false);
            }
        });
        // Built after scheduledTimeText is assigned and type is set, as onDateTimeChanged, which
        // this activity receives as listener, reads both.
        dateTimeWheelHandler = new DateTimeWheelHandler(this, 30, true, store, dateWheel, timeWheel, this);

        LinearLayout continueBtn = findViewById(R.id.delivery_continue_section);
        // validate marks every bad field; only when it passes are the fields copied onto the order
        // and the screen left.
        continueBtn.setOnClickListener(v -> {
            if (validate()) {
                populateAddressInfo();
                // populateAddressInfo has already written type onto the order, so this test sees
                // the type chosen on screen.
                if (order.getOrderType() == OrderREST.ORDER_TYPE.ORDER_AHEAD) {
                    setResult(RESULT_ORDER_AHEAD);
                    finish();
                } else {
                    startActivityForResult(new Intent(this, PayOrderActivity.class), AppConstants.INTENT_REQUEST_CODE_PAY_ORDER);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        });
    }

    /**
     * The two early returns make repeat calls no-ops, so the keyboard is hidden only when the
     * wheels actually open; the done button goes INVISIBLE rather than GONE, keeping its layout
     * space.
     */
    private void setWheelVisible(boolean visible) {
        if (wheelContainer.getVisibility() == View.VISIBLE && visible) {
            return;
        }
        if (wheelContainer.getVisibility() == View.GONE && !visible) {
            return;
        }

        if (visible) {
            UIUtils.hideKeyboard(this);
        }
        doneButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        wheelContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets type, updates the address sections and toggles the two buttons so exactly one looks
     * selected; validate is true only for user taps, so errors appear after a real choice.
     */
    private void onButtonPressed(@NonNull StoreActionButton buttonPressed, boolean validate) {
        if (buttonPressed == deliveryBtn) {
            type = OrderREST.ORDER_TYPE.DELIVERY;
            onSetOrderType(type);
            pickupBtn.setToggled(false);
            deliveryBtn.setToggled(true);
        } else {
            type = OrderREST.ORDER_TYPE.PICKUP;
            onSetOrderType(type);
            pickupBtn.setToggled(true);
            deliveryBtn.setToggled(false);
        }
        if (validate) {
            validate();
        }
    }

    /**
     * Delivery shows the free-form fields when the store lists no addresses and the picked-address
     * row otherwise; any other type hides both.
     */
    private void onSetOrderType(OrderREST.ORDER_TYPE type) {
        if (type == OrderREST.ORDER_TYPE.DELIVERY) {
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                deliveryAddressSection.setVisibility(View.VISIBLE);
                deliverySelectionSection.setVisibility(View.GONE);
            } else {
                deliveryAddressSection.setVisibility(View.GONE);
                deliverySelectionSection.setVisibility(View.VISIBLE);
            }
        } else {
            deliveryAddressSection.setVisibility(View.GONE);
            deliverySelectionSection.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the screen's values onto the order and saves what should be prefilled next time;
     * callers run validate first.
     */
    private void populateAddressInfo() {
        SnappyAddress snappyAddress;
        if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
            snappyAddress = new SnappyAddress(address1.getText().toString(), address2.getText().toString(),
                    city.getText().toString(), postCode.getText().toString());
        } else {
            // With a store address list the chosen label is the whole address, held in the first
            // line with the other parts null.
            snappyAddress = new SnappyAddress(deliverySelectionLabel.getText().toString(), null, null, null);
        }
        order.setDeliveryAddress(snappyAddress);
        order.setTelephone(mobile.getText().toString());
        order.setCustomerName(customerName.getText().toString());

        // The wheel's local date-time is placed in the store's time zone before being turned into
        // an ISO 8601 string; no selection stores a null scheduled time.
        LocalDateTime schedule = dateTimeWheelHandler.getSelectedDateTime();
        if (schedule == null) {
            order.setScheduledTime(null);
        } else {
            order.setScheduledTime(Utils.convertDateTimeToISO8601String(schedule.toDateTime(store.getTimeZone())));
        }

        order.setOrderType(type);
        order.orderNotes = devMsg.getText().toString();
        // Existing saved info is updated in place so values for other stores and other fields are
        // kept; a fresh object is used only when nothing was saved.
        PreferenceUtils.DeliveryInfo deliveryInfo = PreferenceUtils.getDeliveryInfo(this);
        if (deliveryInfo == null) {
            deliveryInfo = new PreferenceUtils.DeliveryInfo();
        }
        // Delivery info is saved only for delivery orders, while the telephone below is saved for
        // every order type.
        if (type == OrderREST.ORDER_TYPE.DELIVERY) {
            //save delivery info for future input
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                deliveryInfo.address1 = address1.getText().toString();
                deliveryInfo.address2 = address2.getText().toString();
                deliveryInfo.city = city.getText().toString();
                deliveryInfo.postalCode = postCode.getText().toString();
            } else {
                // The placeholder text is never stored as a selection, so a later visit does not
                // restore "select address" as if it were an address.
                if (!getString(R.string.select_address).equals(deliverySelectionLabel.getText().toString())) {
                    deliveryInfo.deliverySelectionMap.put(store.getStoreId(), deliverySelectionLabel.getText().toString());
                }
                // Notes are saved only in the store-address branch; the free-form branch leaves
                // saved notes unchanged.
                deliveryInfo.deliveryNotes.put(store.getStoreId(), order.orderNotes);
            }
            PreferenceUtils.setDeliveryInfo(this, deliveryInfo);
        }
        PreferenceUtils.setTelephone(this, mobile.getText().toString());
    }

    /**
     * Checks every field rather than stopping at the first failure, so all errors show at once,
     * and returns true only when none failed.
     */
    private boolean validate() {
        boolean error = false;

        // The phone is checked after formatting is stripped; an unformatted result shorter than 10
        // characters fails.
        String phone = Utils.getUnformattedPhoneNumber(mobile.getText().toString());
        if (TextUtils.isEmpty(phone) || phone.length() < 10) {
            mobile.setError(getString(R.string.mobile_error));
            error = true;
        } else {
            mobile.setError(null);
        }

        if (TextUtils.isEmpty(customerName.getText().toString())) {
            customerName.setError(getString(R.string.error_customer_name));
            error = true;
        } else {
            customerName.setError(null);
        }

        // Address fields count only for delivery; address2 is never required.
        if (type == OrderREST.ORDER_TYPE.DELIVERY) {
            if (store.settings.deliverySettings.deliveryAddresses.isEmpty()) {
                if (TextUtils.isEmpty(address1.getText().toString())) {
                    address1.setError(getString(R.string.address) + " " + getString(R.string.must_not_empty));
                    error = true;
                } else {
                    address1.setError(null);
                }
                if (TextUtils.isEmpty(city.getText().toString())) {
                    city.setError(getString(R.string.city) + " " + getString(R.string.must_not_empty));
                    error = true;
                } else {
                    city.setError(null);
                }
                if (TextUtils.isEmpty(postCode.getText().toString())) {
                    postCode.setError(getString(R.string.post_code) + " " + getString(R.string.must_not_empty));
                    error = true;
                } else {
                    postCode.setError(null);
                }
            } else {
                String label = deliverySelectionLabel.getText().toString();
                // The label still holding the placeholder means no address was picked, shown by
                // turning the label the error colour since a TextView row shows no error popup
                // here.
                if (getString(R.string.select_address).equals(label)) {
                    deliverySelectionLabel.setTextColor(ContextCompat.getColor(this, R.color.SnappyDefaultThemeError));
                    error = true;
                } else {
                    deliverySelectionLabel.setTextColor(ContextCompat.getColor(this, R.color.tertiary_label_color));
                }
            }
        }

        return !error;
    }

    /**
     * Also resets the label colour, clearing an error colour left by validate.
     */
    private void setSelectedAddress(String data) {
        deliverySelectionLabel.setText(data);
        deliverySelectionLabel.setTextColor(ContextCompat.getColor(this, R.color.tertiary_label_color));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Address picks update the label only on RESULT_OK with data; payment results go to the
        // base class's handleActivityFinish, and other codes to the superclass.
        switch (requestCode) {
            case AppConstants.INTENT_REQUEST_CODE_SELECT_ADDRESS:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        setSelectedAddress(data.getStringExtra("selectedAddress"));
                    }
                }
                break;
            case AppConstants.INTENT_REQUEST_CODE_PAY_ORDER:
                handleActivityFinish(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDateTimeChanged(@NonNull DateTimeWheelHandler wheelHandler) {
        LocalDateTime selected = wheelHandler.getSelectedDateTime();
        if (selected == null) {
            scheduledTimeText.setText(getString(R.string.x_day_at_y_time,
                    getString(R.string.today), getString(type == OrderREST.ORDER_TYPE.ORDER_AHEAD ?  R.string.scheduled_time_order_ahead_hint : R.string.asap)));
        } else {
            String dateText = Utils.dateToString(this, selected.toLocalDate(), true);
            String timeText = Utils.timeToString(this, selected.toLocalTime());
            scheduledTimeText.setText(getString(R.string.x_day_at_y_time, dateText, timeText));
        }
    }
}

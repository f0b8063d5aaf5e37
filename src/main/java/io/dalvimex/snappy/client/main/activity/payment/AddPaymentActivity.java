/*
 * Collects card details through a card entry form, which can be filled from a camera scan, and
 * saves them on the server as a payment method for the current user. The right action bar button
 * checks the form. An invalid form shows an error dialog; a valid one is turned into a
 * PaymentMethod and posted. Success finishes with RESULT_OK, and failure logs and shows the same
 * dialog. The scan button starts card.io for a result, and onActivityResult copies the number,
 * expiry and CVV into the form.
 */
package io.dalvimex.snappy.client.main.activity.payment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.devmarvel.creditcardentry.library.CreditCardForm;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethod;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

public class AddPaymentActivity extends SnappyActivity{

    public static final String TAG = "AddPaymentActivity";

    /**
     * Only compared in this activity's onActivityResult to pick out the scan result.
     */
    private static final int MY_SCAN_REQUEST_CODE = 1111; // arbitrary int
    private CreditCardForm creditCardForm;

    private UserREST user;

    public AddPaymentActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_general);
            UIUtils.setActionBarStyles(this, actionBar);
        }

        // Read once at creation and passed unchanged to the add call.
        user = SnappySingleton.getUser();

        // Although stored in confirmTextView, this left view acts as cancel and finishes without
        // setting a result.
        TextView confirmTextView = findViewById(R.id.action_bar_left); // action bar left view
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(R.string.cancel);
        confirmTextView.setOnClickListener(view -> finish());

        // Although stored in cancelTextView, this right view is the Add button that submits the
        // card.
        TextView cancelTextView = findViewById(R.id.action_bar_right);
        cancelTextView.setVisibility(View.VISIBLE);
        cancelTextView.setText(R.string.add);
        cancelTextView.setOnClickListener(view -> {

            // creditCardForm is assigned later in onCreate, but this listener runs only on a click
            // after onCreate returns, so it is set by then.
            if (!creditCardForm.isCreditCardValid()){
                alterErrorDialog();
            }
            else {
                PaymentMethod paymentMethod = getPaymentMethodRest();
                SnappyRESTClient.addPaymentMethod(AddPaymentActivity.this, user, paymentMethod, data -> {
                    // The response body is ignored; RESULT_OK is what makes the payment list
                    // refresh.
                    setResult(RESULT_OK);
                    finish();
                }, error -> {
                    Log.e(TAG, "Add payment fail.");
                    alterErrorDialog();
                });
            }
        });

        creditCardForm = findViewById(R.id.add_pay_credit_card_form);
        TextView scanBtn = findViewById(R.id.add_pay_scan_card);
        UIUtils.setBounceClick(scanBtn, view -> onScanCard());


    }
    /**
     * The same dialog serves both an invalid form and a failed server call, so the user cannot
     * tell the two apart.
     */
    private void alterErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please enter valid payment information.")
                .setTitle("Oops");
        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MY_SCAN_REQUEST_CODE) {
            // A cancelled scan returns no scan-result extra and leaves the form untouched.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                creditCardForm.setCardNumber(scanResult.cardNumber, true);
                if (scanResult.isExpiryValid()) {
                    // Zero-padding and the year taken modulo 100 give an MM/YY string, so month 7
                    // becomes "07" and a four-digit year keeps only its last two digits.
                    String expDate = String.format("%02d/%02d", scanResult.expiryMonth, scanResult.expiryYear%100);
                    creditCardForm.setExpDate(expDate, true);
                }

                // The CVV is copied only when the scan returned one, since the scan does not
                // require it.
                if (scanResult.cvv != null) {
                    creditCardForm.setSecurityCode(scanResult.cvv, false);
                }
            }
        }
    }


    /**
     * The expiry month and year are turned into strings by concatenation, and the card brand is
     * sent as its friendly name.
     */
    private PaymentMethod getPaymentMethodRest(){
        return new PaymentMethod(creditCardForm.getCreditCard().getCardType().friendlyName,
                creditCardForm.getCreditCard().getCardNumber(),
                ""+creditCardForm.getCreditCard().getExpMonth(),
                ""+creditCardForm.getCreditCard().getExpYear(),
                creditCardForm.getCreditCard().getSecurityCode());
    }

    /**
     * The scan requires an expiry date but neither a CVV nor a postal code.
     */
    public void onScanCard() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }



}

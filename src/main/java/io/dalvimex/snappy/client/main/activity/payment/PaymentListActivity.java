/*
 * Lists the user's saved payment methods from the server in swipeable rows and lets the user add
 * more or finish. onCreate reads the skip flag, wires done and skip, which both finish with
 * RESULT_OK, and opens AddPaymentActivity from the add-more view. refreshList fetches the methods,
 * chooses between the done and skip buttons, and replaces the adapter. It runs at creation, after
 * a successful add, and after a delete succeeds. Each row's delete icon gets a
 * CreditCardDeleteListener built from the adapter, the row, the list and the item.
 */
package io.dalvimex.snappy.client.main.activity.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentListActivity extends SnappyActivity {

    /**
     * Intent extra key. When true, skip replaces done if the list comes back empty or the fetch
     * fails.
     */
    public static String HAS_SKIP = "hasSkip";
    PaymentListAdaper adapter;
    ListView container;
    View addMore;
    /**
     * Kept so that the delete callback can show its toast with the application object.
     */
    ClientApplication app;
    ImageView doneBtn;
    TextView skipBtn;
    boolean hasSkip = false;
    public PaymentListActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasSkip = getIntent().getBooleanExtra(HAS_SKIP,false);
        app = (ClientApplication) getApplication();
        setContentView(R.layout.activity_payment_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_payment_methods);
            UIUtils.setActionBarStyles(this, actionBar, false);
        }

        TextView actionBarText = findViewById(R.id.action_bar_title);
        actionBarText.setText(getString(R.string.account_edit_payment));

        doneBtn = findViewById(R.id.action_bar_done);
        skipBtn = findViewById(R.id.action_bar_skip);

        doneBtn.setOnClickListener((view) -> {
            setResult(RESULT_OK);
            finish();
        });

        // Skip and done return the same result; only the label shown differs.
        skipBtn.setOnClickListener((view) -> {
            setResult(RESULT_OK);
            finish();
        });

        container = findViewById(R.id.payment_list);
        addMore = findViewById(R.id.payment_add_more);
        UIUtils.setBounceClick(addMore, (view) -> {
            Intent intent = new Intent(this, AddPaymentActivity.class);
            startActivityForResult(intent,AppConstants.INTENT_REQUEST_CODE_ADD_PAYMENT);
        });

        refreshList();

    }

    /**
     * Builds a new adapter on each call instead of updating the old one. Done shows unless hasSkip
     * is true and the list is empty. For example, hasSkip true with 2 cards shows done, and
     * hasSkip true with 0 cards shows skip.
     */
    final void refreshList(){
        SnappyRESTClient.getPaymentMethod(this, SnappySingleton.getUser(), (data) -> {

            if(hasSkip && (data == null || data.length == 0)){
                skipBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.GONE);
            } else{
                skipBtn.setVisibility(View.GONE);
                doneBtn.setVisibility(View.VISIBLE);
            }
            // A null response becomes an empty list; otherwise the list is a fixed-size view over
            // the returned array.
            adapter = new PaymentListAdaper(this, data == null? new ArrayList<PaymentMethodPreview>(): Arrays.asList(data));
            container.setAdapter(adapter);
        }, (error) -> {
            UIUtils.showErrorMessage(this, error.getMessage());

            // On error the choice rests on hasSkip alone, so a user who may skip is never stuck.
            if(hasSkip){
                skipBtn.setVisibility(View.VISIBLE);
                doneBtn.setVisibility(View.GONE);
            }else{
                skipBtn.setVisibility(View.GONE);
                doneBtn.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add screen leaves the list as it was.
        if(requestCode == AppConstants.INTENT_REQUEST_CODE_ADD_PAYMENT
                && resultCode==RESULT_OK ){
            refreshList();
        }
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates each row itself.
     */
    class PaymentListAdaper extends ArrayAdapter<PaymentMethodPreview>{
        // owning activity, reachable from the delete callbacks
        final PaymentListActivity activity = PaymentListActivity.this;

        PaymentListAdaper(Context context, List<PaymentMethodPreview> paymentMethodPreviews){
            super(context,0, paymentMethodPreviews);
        }
        @Override
        @SuppressLint("SetTextI18n")
        public @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent) {
            PaymentMethodPreview data = getItem(position);

            // Recycled rows are reused, so every field and listener below is set again on each
            // call.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.credit_card_item, parent,false);

            }
            // The cast relies on the root of credit_card_item being a SwipeLayout.
            SwipeLayout  swip = (SwipeLayout) convertView;
            swip.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Only the left edge can be dragged, and it reveals the edit section that holds the
            // delete icon.
            swip.setRightSwipeEnabled(false);
            View edit = swip.findViewById(R.id.credit_card_edit_section);
            swip.addDrag(SwipeLayout.DragEdge.Left,edit);
            if(data != null){
                TextView cardNumber = swip.findViewById(R.id.credit_card_number);
                // Only the last four digits are known, so the rest are masked.
                cardNumber.setText("**** **** **** "+data.getLast4());
                ImageView cardIcon = swip.findViewById(R.id.credit_card_icon);

                // Brand matching ignores case, and other brands show no icon.
                if("VISA".equalsIgnoreCase(data.getBrand())){
                    cardIcon.setImageResource(R.drawable.visa);
                }else if("MASTER".equalsIgnoreCase(data.getBrand())){
                    cardIcon.setImageResource(R.drawable.master_card);
                }else if("AMEX".equalsIgnoreCase(data.getBrand())){
                    cardIcon.setImageResource(R.drawable.amex);
                }else{
                    // Clearing the icon matters because a recycled row may still show a previous
                    // card's brand.
                    cardIcon.setImageDrawable(null);
                }

                ImageView cardDeleteBtn = swip.findViewById(R.id.credit_card_delete);
                cardDeleteBtn.setOnClickListener(new CreditCardDeleteListener(this, swip, parent, data));

                // A tap toggles the row between open and closed; a row caught mid-swipe is in
                // neither state and is left as it is.
                swip.setOnClickListener((view) -> {
                    if(swip.getOpenStatus() == SwipeLayout.Status.Close){
                        swip.open(SwipeLayout.DragEdge.Left);
                    }else if(swip.getOpenStatus() == SwipeLayout.Status.Open){
                        swip.close();
                    }
                });

            }
            return convertView;
        }
    }
}

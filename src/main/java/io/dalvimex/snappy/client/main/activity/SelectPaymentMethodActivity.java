/*
 * Shows the current user's saved payment methods as a list, lets the user highlight one, and
 * returns it to the caller. onCreate reads an optional preselected method and an optional
 * membership balance from the launching intent, wires the add and select controls, then calls
 * refreshList, which fetches the methods and builds a new adapter. The adapter's rows read and
 * write the shared selectedMethod field, and finishActivity hands that field back as the result.
 * Coming back from the add screen with RESULT_OK runs refreshList again.
 */
package io.dalvimex.snappy.client.main.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.payment.AddPaymentActivity;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectPaymentMethodActivity extends AppCompatActivity {

    /**
     * Extra key for the preselected PaymentMethodPreview, read as a Parcelable; finishActivity
     * returns the choice under the literal key "SelectedPaymentMethodId".
     */
    public static final String SELECTED_INTENT = "paymentMethodId";
    /**
     * Extra key for the membership balance text; when it is present, a membership entry is put at
     * the top of the list.
     */
    public static final String MEMBERSHIP_INTENT = "membershipIntent";

    ClientApplication app;

    ListView container;
    View addMore;
    LinearLayout selectSection;

    /**
     * The highlighted method, shared by the list rows and finishActivity. It stays null if nothing
     * was passed in and the fetch returned no methods.
     */
    PaymentMethodPreview selectedMethod;

    String membershipBalanceString;

    PaymentListAdaper adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);
        app = (ClientApplication) getApplication();

        // Null when the caller passes no preselection; refreshList then defaults to the first
        // fetched method.
        selectedMethod = getIntent().getParcelableExtra(SELECTED_INTENT);
        membershipBalanceString = getIntent().getStringExtra(MEMBERSHIP_INTENT);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_general);
            UIUtils.setActionBarStyles(this, actionBar, false);
            TextView actionBarTitle = findViewById(R.id.action_bar_title);
            actionBarTitle.setText(getString(R.string.select_payment_method));
        }

        container = findViewById(R.id.payment_list);
        addMore = findViewById(R.id.payment_add_more);
        // The add screen is started for a result, and onActivityResult refreshes the list only
        // when it comes back with RESULT_OK.
        addMore.setOnClickListener(view ->
                startActivityForResult(new Intent(this, AddPaymentActivity.class), AppConstants.INTENT_REQUEST_CODE_ADD_PAYMENT));

        selectSection = findViewById(R.id.select_payment_section);
        // Tapping the select section confirms the current highlight and closes the screen.
        selectSection.setOnClickListener(view -> finishActivity());

        refreshList();
    }



    private void refreshList() {

        UserREST user = SnappySingleton.getUser();
        // Without a signed-in user nothing is fetched, and the list stays as it was.
        if (user == null) return;

        SnappyRESTClient.getPaymentMethod(this, user, previews -> {

            // A default is filled in only when nothing is selected yet, so a refresh after adding
            // a method keeps the user's current highlight.
            if (selectedMethod == null && !Utils.isEmpty(previews)) selectedMethod = previews[0];
            List<PaymentMethodPreview> displayList = new ArrayList<>();

            Collections.addAll(displayList, previews);

            if (membershipBalanceString != null) {

                // Index 0 puts the membership entry above the fetched methods: fetched [A, B]
                // becomes [membership, A, B]. The default above was taken from the fetched array
                // before this insert, so in that case it is A, not the membership entry.
                displayList.add(0, PaymentMethodPreview.createSnappyBrand(membershipBalanceString));
            }

            // Each refresh builds a new adapter over a new list instead of updating the old
            // adapter's data.
            adapter = new PaymentListAdaper(this, displayList);

            container.setAdapter(adapter);
        }, error -> {

        });
    }

    private void finishActivity() {

        Intent data = new Intent();
        // selectedMethod goes back as a Parcelable and may be null.
        data.putExtra("SelectedPaymentMethodId", selectedMethod);
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the select section, so leaving this way also returns RESULT_OK
        // with the current selection.
        finishActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConstants.INTENT_REQUEST_CODE_ADD_PAYMENT &&
                RESULT_OK == resultCode) {

            refreshList();
        }
    }

    /**
     * Draws each method as a swipeable card row and highlights the row that matches
     * selectedMethod.
     */
    private class PaymentListAdaper extends ArrayAdapter<PaymentMethodPreview> {

        PaymentListAdaper(Context context, List<PaymentMethodPreview> values) {

            // Resource id 0 works here because getView inflates its own row layout rather than
            // using the ArrayAdapter default.
            super(context, 0, values);
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            final PaymentMethodPreview item = getItem(position);

            // Recycled rows are reused. The background and icon below are set on every call, so
            // values from an earlier item are overwritten.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.credit_card_item, parent, false);
            }

            if (item != null) {

                // The cast requires credit_card_item to have a SwipeLayout as its root view.
                SwipeLayout swipeLayout = (SwipeLayout) convertView;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.setRightSwipeEnabled(false);
                // Only a drag from the left edge reveals the edit section; right swipe is turned
                // off.
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.credit_card_edit_section));

                TextView displayText = swipeLayout.findViewById(R.id.credit_card_number);
                displayText.setText(item.getDisplayString());

                LinearLayout cardContainer = swipeLayout.findViewById(R.id.credit_card_container);

                String itemId = item.getPaymentMethodId();
                // A row is highlighted when its id equals the selected id. The membership entry is
                // matched through isSnappyBrand on both sides instead of by id.
                if ((selectedMethod != null && itemId != null && itemId.equals(selectedMethod.getPaymentMethodId())) ||
                        (selectedMethod != null && selectedMethod.isSnappyBrand() && item.isSnappyBrand())) {

                    cardContainer.setBackgroundColor(
                            ContextCompat.getColor(getContext(), R.color.light_grey_88));
                } else {

                    cardContainer.setBackgroundColor(
                            ContextCompat.getColor(getContext(), R.color.light_grey_22));
                }

                // Brand matching ignores case. A brand not listed here, and not the membership
                // entry, gets its icon cleared on this view.
                ImageView iconView = swipeLayout.findViewById(R.id.credit_card_icon);

                // Brand names match regardless of case, so "visa" and "Visa" both get the same
                // icon.
                if ("VISA".equalsIgnoreCase(item.getBrand())) {
                    iconView.setImageResource(R.drawable.visa);
                } else if ("MASTER".equalsIgnoreCase(item.getBrand())) {
                    iconView.setImageResource(R.drawable.master_card);
                } else if ("AMEX".equalsIgnoreCase(item.getBrand())) {
                    iconView.setImageResource(R.drawable.amex);
                } else if (item.isSnappyBrand()) {
                    iconView.setImageResource(R.drawable.snappy_membership_pay_icon);
                } else {
                    iconView.setImageDrawable(null);
                }
                // A tap only moves the highlight; finishActivity returns the choice later.
                // notifyDataSetChanged redraws every row, so the old highlight is cleared.
                swipeLayout.setOnClickListener(v -> {
                        selectedMethod = item;
                        adapter.notifyDataSetChanged();
                });
            }
            return convertView;
        }
    }
}

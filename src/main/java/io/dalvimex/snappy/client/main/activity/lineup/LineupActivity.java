/*
 * Form screen for joining a store's waiting line. It collects mobile, name, party size and an
 * optional extra request, prefilled from device preferences and the signed-in user. Joining saves
 * those values to preferences and sends them to the server. Depending on the reply, it either
 * opens the detail screen for the new entry or returns at once. Both paths finish with RESULT_OK
 * and the lineupNeeded extra telling the caller which one happened; the cancel button returns
 * RESULT_CANCELED instead.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

public class LineupActivity extends SnappyActivity implements AddRemoveItemView.AddRemoveItemListener {
    /**
     * Intent extra holding the id of the store whose line is joined; it is used for the store
     * lookup and for the join request.
     */
    public static final String INTENT_STORE_ID_KEY = "storeId";
    /**
     * Boolean result extra: true when an entry was created and its detail screen opened, false
     * when the server returned no code.
     */
    public static final String INTENT_LINEUP_NEEDED = "lineupNeeded";

    String storeId;

    EditText mobile;
    EditText name;
    EditText extraRequest;
    TextView extraRequestLabel;
    AddRemoveItemView addRemoveItemView;

    /**
     * Current party size, kept in step with the add/remove control by onAdd and onRemove and sent
     * as numberOfGuests.
     */
    int partySize = 0;

    public LineupActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Data
        //
        storeId = getIntent().getStringExtra(INTENT_STORE_ID_KEY);

        // UI
        //
        setContentView(R.layout.activity_lineup);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Remove navigation arrow and title from ActionBar
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_lineup);
            UIUtils.setActionBarStyles(this, actionBar, false);
        }

        TextView title = findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.get_in_line));
        TextView cancelButton = findViewById(R.id.action_bar_cancel);
        cancelButton.setOnClickListener(v -> {
            // Dismiss this screen
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
        });
        TextView joinButton = findViewById(R.id.action_bar_join);
        joinButton.setOnClickListener(v -> onJoin());

        mobile = findViewById(R.id.lineup_mobile);
        name = findViewById(R.id.lineup_name);
        extraRequest = findViewById(R.id.lineup_extra_requests);
        extraRequestLabel = findViewById(R.id.lineup_extra_requests_label);
        addRemoveItemView = findViewById(R.id.lineup_party_size_add_remove);
        addRemoveItemView.setMinCount(1); // Minimum party size is 1
        addRemoveItemView.setAddRemoveListener(this);

        UserREST user = SnappySingleton.getUser();
        String nameStr = PreferenceUtils.getCustomerName(this); // First fill data that was previously entered by this device
        // A non-empty user name overrides the saved name.
        if (user != null && !TextUtils.isEmpty(user.getNameString())) { // Second name prefill source is the saved user name
            nameStr = user.getNameString();
        }
        name.setText(nameStr);
        String mobileStr = PreferenceUtils.getTelephone(this); // First fill data that was previously entered by this device
        // Unlike the name, the user's telephone replaces the saved one whenever a user is signed
        // in, with no emptiness check.
        if (user != null) { // Second mobile prefill source is the saved user phone number
            mobileStr = user.getTelephone();
        }
        mobile.setText(mobileStr);

        // This local variable shadows the field. A stored size of 0 or less falls back to 2.
        int partySize = PreferenceUtils.getPartySize(this);
        if (partySize > 0) {
            this.partySize = partySize;
        } else {
            this.partySize = 2;
        }
        addRemoveItemView.setCount(this.partySize);

        SnappySingleton.getInstance().getStoreFromStoreId(this, true, storeId, store -> {
            // If the store cannot be loaded, the extra-request fields stay visible.
            hideLoading();

            if (store != null) {
                if (store.settings.cpSettings.hideReservationExtraRequest) {
                    extraRequest.setVisibility(View.GONE);
                    extraRequestLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    private void onJoin() {
        // Only the length is checked. Fewer than 10 characters is rejected before any loading or
        // saving happens.
        if (mobile.getText().length() < 10) {
            Toast.makeText(LineupActivity.this, R.string.invalid_mobile_title, Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();

        // Save params required to generate the appropriate call
        int partySize = this.partySize;
        // The values are read once here and saved to preferences before the request is sent, so
        // they persist even if joining fails.
        String customerName = name.getText().toString();
        String telephone = mobile.getText().toString();

        // Save all data
        PreferenceUtils.setCustomerName(this, customerName); // Local device preference
        PreferenceUtils.setPartySize(this, partySize); // Local device preference
        PreferenceUtils.setTelephone(this, telephone); // Local device preference

        LineupREST parameters = new LineupREST();
        parameters.numberOfGuests = partySize;
        parameters.customerName = customerName;
        parameters.telephone = telephone;
        parameters.cpAdditionalRequest = extraRequest.getText().toString();
        UserREST user = SnappySingleton.getUser();
        // Guests join without a customer id.
        if (user != null) {
            parameters.customerId = user.getId();
        }

        // Required information
        parameters.deviceToken = SnappySingleton.getInstance().getGcmToken();
        parameters.telephone = telephone;

        SnappyRESTClient.addToLine(this, parameters, storeId, result -> {
            hideLoading();

            // A missing or empty code means no entry was created, so the caller is told that no
            // lineup is needed.
            if (result == null || result.code == null || result.code.isEmpty()) {
                // Immediately go back to the previous screen.
                Intent onBackIntent = new Intent();
                onBackIntent.putExtra(INTENT_LINEUP_NEEDED, false); // Inform the caller that no lineup is needed
                setResult(RESULT_OK, onBackIntent);
                finish();

                return;
            }

            Intent intent = new Intent(LineupActivity.this, LineupDetailActivity.class);
            intent.putExtra(LineupDetailActivity.INTENT_LINEUP_INFO, result); // Pass lineup info retrieved from add to line
            intent.putExtra(LineupDetailActivity.INTENT_JUST_CREATED, true); // Mark that this was the first time we are opening the lineup
            // The detail screen is started before this form finishes, so it takes the form's place
            // rather than returning to it.
            startActivity(intent);
            LineupActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

            Intent onBackIntent = new Intent();
            onBackIntent.putExtra(INTENT_LINEUP_NEEDED, true); // Inform the caller that the lineup is being taken care of
            setResult(RESULT_OK, onBackIntent);
            finish();
        }, error -> {
            // On error the form stays open with its input, so the user can try again.
            hideLoading();
            UIUtils.showToastError(LineupActivity.this, error, R.string.error_contacting_server);
        });
    }

    @Override
    public void onAdd(@NonNull AddRemoveItemView view) {
        // No upper limit is enforced here.
        partySize++;
        view.setCount(partySize);
    }

    @Override
    public void onRemove(@NonNull AddRemoveItemView view) {
        // The floor of 1 matches setMinCount(1) on the control.
        if (partySize > 1) {
            partySize--;
        }
        view.setCount(partySize);
    }
}

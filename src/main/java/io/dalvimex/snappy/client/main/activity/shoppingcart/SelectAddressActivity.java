/*
 * Shows the store's delivery addresses in a list and returns the one the user marks to the calling
 * screen. The starting choice arrives in the INTENT_SELECTED_ADDRESS extra. Row taps update
 * selectedAddress and redraw the list so the single check mark follows the choice. The select
 * button, the back key and the up arrow all end through onFinish, which puts the current choice
 * back under the same extra with RESULT_OK. When no store is loaded, the screen closes without
 * setting a result.
 */
package io.dalvimex.snappy.client.main.activity.shoppingcart;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectAddressActivity extends SnappyActivity {

    /**
     * Key used both for the incoming preselected address and for the returned one.
     */
    public static final String INTENT_SELECTED_ADDRESS = "selectedAddress";

    RecyclerView addressRV;
    AddressAdapter addressAdapter;
    /**
     * Current choice, read by every row to decide whether it shows the check mark. Null means no
     * row is marked.
     */
    String selectedAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The back arrow is tinted with the action bar foreground color. If the drawable
            // cannot be loaded, the default up indicator stays.
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.back, null);
            if (icon != null) {
                icon.setColorFilter(ContextCompat.getColor(this, R.color.action_bar_foreground), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(icon);
            }
        }

        addressRV = findViewById(R.id.address_rv);
        addressAdapter = new AddressAdapter();

        final StoreREST store = SnappySingleton.getStore();
        // With no store there is no address list to show. The screen ends with no result set,
        // which the caller receives as RESULT_CANCELED.
        if (store == null) {
            onFinish(false);
            return;
        }

        Intent intent = getIntent();
        selectedAddress = intent.getStringExtra(INTENT_SELECTED_ADDRESS);

        addressAdapter.setAddresses(store.settings.deliverySettings.deliveryAddresses);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        addressRV.setLayoutManager(layoutManager);
        addressRV.setAdapter(addressAdapter);

        findViewById(R.id.select_button).setOnClickListener((v) -> {
            onFinish(true);
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns the current choice as a result, so leaving this way keeps the selection
        // instead of cancelling it.
        onFinish(true);
    }

    /**
     * Sets RESULT_OK with the chosen address only when isAddressSelected is true. The address may
     * still be null if none was preselected or tapped. The reverse slide animation is applied
     * after finish.
     */
    private void onFinish(boolean isAddressSelected) {
        if (isAddressSelected) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_SELECTED_ADDRESS, selectedAddress);
            setResult(RESULT_OK, intent);
        }
        this.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onFinish(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onAddressSelected(String address) {
        this.selectedAddress = address;
        // The whole list is rebound so the old row hides its mark and the new row shows it.
        addressAdapter.notifyDataSetChanged();
    }

    private class AddressAdapter extends RecyclerView.Adapter<AddressVH> {

        private List<String> addresses;

        AddressAdapter() {
            super();
            addresses = new ArrayList<>();
        }

        @Override
        public @NonNull
        AddressVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.view_address_item, parent, false);
            return new AddressVH(view);
        }

        /**
         * Copies the given list into the adapter's own list. Later additions or removals in the
         * store's list do not reach the adapter until this is called again.
         */
        void setAddresses(@NonNull List<String> addresses) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull AddressVH holder, int position) {
            holder.setAddress(this.addresses.get(position));
        }

        @Override
        public int getItemCount() {
            return addresses.size();
        }
    }

    private class AddressVH extends RecyclerView.ViewHolder {

        String address;
        TextView addressLabel;
        ImageView selectedView;

        AddressVH(View view) {
            super(view);
            // The handler reads the address field at tap time, so a recycled holder reports
            // whichever address was last bound to it.
            view.findViewById(R.id.address_card).setOnClickListener((v) -> {
                onAddressSelected(address);
            });
            addressLabel = view.findViewById(R.id.address_text);
            selectedView = view.findViewById(R.id.selected);
        }

        void setAddress(String address) {
            this.address = address;
            addressLabel.setText(address);
            // INVISIBLE rather than GONE keeps the mark's space in the row layout whether or not
            // the row is selected.
            if (this.address.equals(selectedAddress)) {
                selectedView.setVisibility(View.VISIBLE);
            } else {
                selectedView.setVisibility(View.INVISIBLE);
            }
        }

    }
}

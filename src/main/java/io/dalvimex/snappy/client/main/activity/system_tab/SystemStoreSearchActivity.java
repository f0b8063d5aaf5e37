package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.GooglePlaceAdapter;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Store search box with past searches and server hints, and the place to search around. The
 * chosen query returns under INTENT_QUERY_STRING_KEY with RESULT_OK; the place is saved as the
 * search address, which the search tab reads.
 */
public class SystemStoreSearchActivity extends SnappyActivity {

    public static final String INTENT_QUERY_STRING_KEY = "queryString";

    private EditText searchBox;
    private Handler searchHandler;
    private SearchAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_store_search);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.s_store_search_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        });

        searchBox = findViewById(R.id.search_box);
        // Used only to debounce hint requests; clearing it cancels the pending one.
        searchHandler = new Handler();
        searchAdapter = new SearchAdapter();
        ListView searchList = findViewById(R.id.search_list);
        searchList.setAdapter(searchAdapter);
        // History rows handle their own taps, so this only sees hint rows.
        searchList.setOnItemClickListener((parent, view, position, id) -> finishWithQuery(searchAdapter.getItem(position)));
        findViewById(R.id.search_delete).setOnClickListener(v -> searchBox.setText(""));

        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                finishWithQuery(v.getText().toString());
                return true;
            }
            return false;
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSuggestions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        String query = getIntent().getStringExtra(INTENT_QUERY_STRING_KEY);
        if (TextUtils.isEmpty(query)) {
            showSuggestions("");
        } else {
            searchBox.setText(query);
            searchBox.setSelection(query.length());
        }

        setUpLocation();
    }

    /**
     * Empty text shows the search history at once; other text asks for hints 300 ms after the
     * last key press.
     */
    private void showSuggestions(@NonNull String text) {
        searchHandler.removeCallbacksAndMessages(null);
        if (TextUtils.isEmpty(text)) {
            searchAdapter.setItems(PreferenceUtils.getStoreSearchHistory(this), true);
            return;
        }
        searchHandler.postDelayed(() -> SnappyRESTClient.getSearchHint(this, text,
                hints -> {
                    // A late answer for text that has changed since is dropped.
                    if (isDestroyed() || !text.equals(searchBox.getText().toString())) return;
                    searchAdapter.setItems(hints == null ? Collections.emptyList() : Arrays.asList(hints), false);
                },
                error -> UIUtils.showToastError(this, error, R.string.s_error_store_search_hint)), 300);
    }

    /**
     * The first row of the place list stands for the current location, which clears the saved
     * address; a picked place is saved with its place id and added to the address history.
     */
    private void setUpLocation() {
        AutoCompleteTextView location = findViewById(R.id.search_location);
        GooglePlaceAdapter placeAdapter = new GooglePlaceAdapter(this, Places.createClient(this), null, true);
        location.setAdapter(placeAdapter);
        PreferenceUtils.AddressInfo saved = PreferenceUtils.getSavedSearchAddress(this);
        location.setText(saved == null ? "" : saved.name, false);
        location.setOnClickListener(v -> location.showDropDown());
        location.setOnItemClickListener((parent, view, position, id) -> {
            AutocompletePrediction prediction = placeAdapter.getItem(position);
            PreferenceUtils.AddressInfo address = null;
            if (prediction != null) {
                address = new PreferenceUtils.AddressInfo(prediction.getFullText(null).toString(), prediction.getPlaceId());
                PreferenceUtils.updateAddressSearchHistory(this, address, true);
            }
            PreferenceUtils.saveSearchAddress(this, address);
            location.setText(address == null ? "" : address.name, false);
        });
    }

    /**
     * A non-empty query is put first in the search history.
     */
    private void finishWithQuery(@Nullable String query) {
        if (!TextUtils.isEmpty(query)) {
            PreferenceUtils.updateStoreSearchHistory(this, query, true);
        }
        Intent intent = new Intent();
        intent.putExtra(INTENT_QUERY_STRING_KEY, query);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Shows either history rows, which can be deleted or picked, or plain hint rows.
     */
    private class SearchAdapter extends ArrayAdapter<String> {
        private boolean history;

        SearchAdapter() {
            super(SystemStoreSearchActivity.this, 0, new ArrayList<>());
        }

        void setItems(@NonNull List<String> items, boolean history) {
            this.history = history;
            clear();
            addAll(items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            String item = getItem(position);
            if (!history) {
                TextView view = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                view.setText(item);
                return view;
            }
            View view = getLayoutInflater().inflate(R.layout.search_history_item, parent, false);
            view.findViewById(R.id.search_history_delete).setOnClickListener(v -> {
                PreferenceUtils.updateStoreSearchHistory(SystemStoreSearchActivity.this, item, false);
                remove(item);
            });
            TextView query = view.findViewById(R.id.search_history_item);
            query.setText(item);
            query.setOnClickListener(v -> finishWithQuery(item));
            return view;
        }
    }
}

/*
 * Lists the stores found by a search and returns the id of the store the user taps. onCreate sets
 * up an action bar with only a back button, builds the list adapter, and calls refreshStoreList;
 * pull-to-refresh runs the same method. Each refresh shows a loading state and searches with empty
 * criteria. The success and error callbacks both clear the loading and refresh indicators, then
 * either fill the list or show an error toast. The adapter's click callback sets the result and
 * finishes the activity.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.StoreListAdapter;
import io.dalvimex.snappy.client.main.activity.system_tab.StoreSearchCriteria;
import io.dalvimex.snappy.client.model.store.StoreSearch;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

/**
 * This page let user select any store in market.
 */
public class SelectStoreActivity extends SnappyActivity {

    public static final String INTENT_RESULT_STORE_ID = "selectedStoreId";

    /**
     * Callers start this screen for a result with this intent and read INTENT_RESULT_STORE_ID from
     * the returned data.
     */
    @NonNull
    public static Intent getCreateIntent(Context caller) {

        return new Intent(caller, SelectStoreActivity.class);
    }

    private StoreListAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_store);

        final ActionBar actionBar = getSupportActionBar();

        if (null != actionBar) {

            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_exit);

            View v = actionBar.getCustomView();
            // The action bar's back button finishes without setting a result, so the caller gets
            // the default RESULT_CANCELED.
            v.findViewById(R.id.action_bar_back).setOnClickListener(view -> {
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                finish();
            });

            TextView title = v.findViewById(R.id.action_bar_title);
            title.setText(R.string.select_store_title);

            // no exit button in this activity
            v.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
        }

        swipeRefreshLayout = findViewById(R.id.swipe_layout);
        RecyclerView recyclerView = findViewById(R.id.store_list);

        // Selecting a store sets RESULT_OK with its id before finish is called, so the caller
        // receives that id.
        adapter = new StoreListAdapter(this, rest -> {
            Intent result = new Intent();
            result.putExtra(INTENT_RESULT_STORE_ID, rest.getStoreId());
            setResult(RESULT_OK, result);

            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

            finish();
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this::refreshStoreList);

        refreshStoreList();
    }

    private void refreshStoreList() {

        showLoading();

        StoreSearch search = new StoreSearch(this);
        StoreSearchCriteria criteria = new StoreSearchCriteria();
        search.setSearch(criteria);
        // from and to set the range of results requested from the search with no filters, here 1
        // through 100.
        search.from = 1;
        search.to = 100;

        SnappyRESTClient.searchForStore(this, search, (responses, headers, statusCode) -> {

            // The response can arrive after the activity is destroyed; in that case the views are
            // not touched.
            if (isDestroyed()) return;

            hideLoading();
            swipeRefreshLayout.setRefreshing(false);

            // Replaces the adapter's data with the new results; the second argument is passed as
            // null.
            adapter.setData(responses, null);
        }, error -> {

            if (isDestroyed()) return;

            hideLoading();
            swipeRefreshLayout.setRefreshing(false);

            // After an error the list already shown stays in place, and only a toast is shown.
            UIUtils.showToastError(this, error, R.string.error_store_search);
        });
    }
}

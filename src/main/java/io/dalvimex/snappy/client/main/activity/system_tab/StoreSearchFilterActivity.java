/*
 * Screen that lets the user switch store filters on and off and returns the chosen ones to its
 * caller. The caller passes the current filters as a parcelable list under INTENT_FILTERS_KEY.
 * onCreate builds one FilterItem per offered filter, pre-selected when the incoming list contains
 * it, and shows the items through FilterListAdapter. Each switch writes its state straight into
 * its FilterItem, so the items are the only record of what is selected. The search button collects
 * the selected items, in list order, under the same key with RESULT_OK. The close button returns
 * RESULT_CANCELED with no data.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreSearchFilterActivity extends AppCompatActivity {

    /**
     * The same key carries the incoming filters and the returned result.
     */
    public static final String INTENT_FILTERS_KEY = "filters";
    ListView listView;
    FilterListAdapter filterListAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_search_filter);
        // The close and search buttons live in the custom action-bar view, so they are wired only
        // when a support action bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_store_search_filter);
            View view = actionBar.getCustomView();
            View close = view.findViewById(R.id.action_bar_search_filter_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            Button searchButton = view.findViewById(R.id.action_bar_search_filter_search);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    ArrayList<StoreSearchCriteria.StoreSearchFilter> filters = new ArrayList<>();
                    // Walks the adapter's items in display order and keeps only the selected ones.
                    // With HAS_TAKEOUT and HAS_REWARDS switched on, the result is [HAS_TAKEOUT,
                    // HAS_REWARDS].
                    for (int i = 0; i < filterListAdapter.getCount(); i++) {
                        FilterItem item = (FilterItem) filterListAdapter.getItem(i);
                        if (item != null && item.selected) {
                            filters.add(item.type);
                        }
                    }
                    // putParcelableArrayListExtra takes an ArrayList, which is why filters is
                    // declared as one. Each element is written through StoreSearchFilter's
                    // Parcelable methods.
                    intent.putParcelableArrayListExtra(INTENT_FILTERS_KEY, filters);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        listView = findViewById(R.id.search_filter_list);
        // The extra is null when the caller passed no filters. An empty list then makes every
        // contains check false, so all switches start off.
        List<StoreSearchCriteria.StoreSearchFilter> initialFilters = getIntent().getParcelableArrayListExtra(INTENT_FILTERS_KEY);
        if (initialFilters == null) {
            initialFilters = new ArrayList<>();
        }

        // Only these seven service filters are offered. Distance, order and price filters in the
        // incoming list get no row, so they are not among the filters returned on search.
        List<FilterItem> items = new ArrayList<>();
        items.add(new FilterItem(StoreSearchCriteria.StoreSearchFilter.HAS_RESERVATION, initialFilters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_RESERVATION)));
        items.add(new FilterItem(StoreSearchCriteria.StoreSearchFilter.HAS_LINEUP, initialFilters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_LINEUP)));
        items.add(new FilterItem(StoreSearchCriteria.StoreSearchFilter.HAS_TAKEOUT, initialFilters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_TAKEOUT)));
        items.add(new FilterItem(StoreSearchCriteria.StoreSearchFilter.HAS_DELIVERY, initialFilters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_DELIVERY)));
        items.add(new FilterItem(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER_AHEAD, initialFilters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER_AHEAD)));
        items.add(new FilterItem(StoreSearchCriteria.StoreSearchFilter.HAS_DINE_IN, initialFilters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_DINE_IN)));
        items.add(new FilterItem(StoreSearchCriteria.StoreSearchFilter.HAS_REWARDS, initialFilters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_REWARDS)));

        filterListAdapter = new FilterListAdapter(this, items);
        listView.setAdapter(filterListAdapter);

    }

    /**
     * One row's filter plus a mutable selected flag that the row's switch updates.
     */
    class FilterItem {
        @NonNull
        StoreSearchCriteria.StoreSearchFilter type;

        boolean selected = false;

        FilterItem (@NonNull StoreSearchCriteria.StoreSearchFilter type, boolean selected) {
            this.type = type;
            this.selected = selected;
        }
    }

    private class FilterListAdapter extends ArrayAdapter<FilterItem> {

        FilterListAdapter(@NonNull final Context context, final List<FilterItem> items) {
            // The resource id is -1 because getView inflates its own layout and never falls back
            // on ArrayAdapter's default view creation.
            super(context, -1, items);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View viewToUse;

            // Inflates a new row only when the list has no recycled view to reuse.
            if (convertView == null) {
                viewToUse = LayoutInflater.from(getContext()).inflate(R.layout.search_filter_list_item, parent, false);
            } else {
                viewToUse = convertView;
            }

            Switch switchView = viewToUse.findViewById(R.id.filter_switch);

            final FilterItem filter = getItem(position);
            if (filter != null) {
                switchView.setText(filter.type.getDisplayString(getContext()));
                // The listener is removed before setChecked. Otherwise, on a recycled view, the
                // old listener would fire and write this row's state into the previous row's
                // FilterItem.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(filter.selected);
                // The new listener closes over this position's item, so later toggles update only
                // that item.
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        filter.selected = isChecked;
                    }
                });
            }
            return viewToUse;
        }
    }
}

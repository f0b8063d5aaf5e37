/*
 * Searches the menu of one store and returns the chosen item's code to the caller. onCreate
 * requires a store id, loads that store asynchronously and shows its name in the action bar. An
 * empty search box lists history saved in preferences. Typed text starts a REST search 300 ms
 * after the last keystroke, and result codes are shown as item names taken from the loaded store.
 * Tapping a result saves its name to history and finishes with its code; history rows can be
 * deleted or tapped to search again.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to searching a menu item using a search bar
 */
public class SearchActivity extends SnappyActivity {

    /**
     * Required extra; onCreate throws when it is missing.
     */
    public static final String INTENT_STORE_ID_KEY = "storeId";
    /**
     * Result extra that holds the chosen item's code.
     */
    public static final String INTENT_MENU_ITEM_CODE_KEY = "menuItemCode";

    private EditText searchBox;
    /**
     * Used for debouncing: each text change clears every pending post on it.
     */
    private Handler searchHandler;
    private HistoryAdapter searchAdapter;
    private String storeId;
    /**
     * Stays null until the store callback delivers one, and non-empty queries are ignored while it
     * is null.
     */
    private @Nullable StoreREST store;

    public SearchActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);

        Intent intent = getIntent();
        storeId = intent.getStringExtra(INTENT_STORE_ID_KEY);
        if (storeId == null) {
            throw new RuntimeException("StoreID for search activity cannot be null");
        }

        SnappySingleton snappySingleton = SnappySingleton.getInstance();
        // When the store can't be loaded, a toast is shown and store stays null, so typing never
        // searches.
        snappySingleton.getStoreFromStoreId(this, true, storeId, storeREST -> {
            if (storeREST != null) {
                store = storeREST;
                actionBarController.setTitle(storeREST.getName());

                // pre-load menus
                storeREST.loadMenus(this, null, false);
            } else {
                Toast.makeText(this, getString(R.string.error_loading_store), Toast.LENGTH_SHORT).show();
            }
        });

        // The back arrow finishes without setting a result, so the caller gets the default
        // cancelled result.
        actionBarController.setPreviousClickListener((v)  -> {
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        });
        actionBarController.setPreviousVisibility(View.VISIBLE);

        searchBox = findViewById(R.id.search_box);
        ImageView searchDelete = findViewById(R.id.search_delete);
        ListView searchResultList = findViewById(R.id.search_list);
        searchHandler = new Handler();

        searchAdapter = getHistoryAdapter();
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setOnItemClickListener((parent, view, position, id) -> {
            // Saves the entry's name and returns its code; a history entry carries the empty
            // string as its code.
            SearchListItem item = searchAdapter.getItem(position);
            saveSearchItem(item.itemName);
            finishActivity(item.itemCode);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        });
        // Clearing the text fires the watcher with empty input, which reloads the history list.
        searchDelete.setOnClickListener(a -> searchBox.setText(""));

        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Saves the typed text and hides the keyboard; the search itself is run by the
                // text watcher. Returning true consumes the action.
                saveSearchItem(v.getText().toString());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }

            return false;
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whenever search key is pressed, cancel any outstanding query
                searchHandler.removeCallbacksAndMessages(null);

                // Any pending search was already cancelled above, so clearing the box can't be
                // overwritten by a late query.
                if (TextUtils.isEmpty(charSequence)) {
                    // show history
                    searchAdapter.clear();
                    searchAdapter.addAll(getHistoryItems());
                    searchAdapter.notifyDataSetChanged();
                } else if (store == null) {
                    return;
                } else {
                    // between 300ms for user key press to search, else cancel the user input if typed again before 300ms
                    searchHandler.postDelayed(() -> {
                        // For example, typing "pi" then "piz" within 300 ms removes the first
                        // post, so only "piz" is sent.
                        String query = charSequence.toString();
                        SnappyRESTClient.search(SearchActivity.this, query, storeId, 20,
                                results -> {
                                    // Ignore a response whose query no longer matches the search box.
                                    if (!query.equals(searchBox.getText().toString())) {
                                        return;
                                    }
                                    // Each code becomes an entry named after its menu item, or
                                    // after the code itself when the store has no such item. Null
                                    // results leave the list empty.
                                    searchAdapter.clear();
                                    List<SearchListItem> items = new ArrayList<>();
                                    if( results != null ) {
                                        for (String result : results) {
                                            MenuItem menuItem = store.getItemByCode(result);
                                            String itemName = menuItem != null ? menuItem.name : result;
                                            items.add(new SearchListItem(result, itemName));
                                        }
                                        searchAdapter.addAll(items);
                                    }
                                    searchAdapter.notifyDataSetChanged();
                                }, error -> UIUtils.showToastError(SearchActivity.this, error, R.string.error_search_menu));
                    }, 300);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    /**
     * History entries get an empty code, which is how HistoryAdapter tells them apart from
     * results.
     */
    private List<SearchListItem> getHistoryItems() {
        List<String> history = PreferenceUtils.getMenuSearchHistory(this);
        List<SearchListItem> items = new ArrayList<>();
        for (String item : history) {
            items.add(new SearchListItem("", item));
        }
        return items;
    }

    /**
     * Passes true to the shared preference update; removeSearchItem makes the same call with
     * false.
     */
    private void saveSearchItem(String item) {
        PreferenceUtils.updateMenuSearchHistory(this, item, true);
    }

    private void removeSearchItem(String item) {
        PreferenceUtils.updateMenuSearchHistory(this, item, false);
    }

    /**
     * Entry of the search list, either a history item (empty code) or a search result
     */
    class SearchListItem {
        /**
         * Empty for history entries and a menu item code for search results.
         */
        String itemCode;
        String itemName;

        SearchListItem(String itemCode, String itemName) {
            this.itemCode = itemCode;
            this.itemName = itemName;
        }

        /**
         * Lets an entry read as its name wherever it is turned into text.
         */
        @NonNull
        @Override
        public String toString() {
            return itemName;
        }
    }

    private HistoryAdapter getHistoryAdapter() {
        return new HistoryAdapter(this, getHistoryItems());
    }

    /**
     * To create an customise view for adapter to show history items
     */
    class HistoryAdapter extends ArrayAdapter<SearchListItem> {
        /**
         * The resource id is 0 because getView inflates its own row layouts.
         */
        HistoryAdapter(Context context, List<SearchListItem> items) {
            super(context, 0, items);
        }

        /**
         * A new row is inflated on every call. Entries with a code show as plain text rows, while
         * history entries get a delete control and a clickable query.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            SearchListItem item = getItem(position);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (!TextUtils.isEmpty(item.itemCode)) {
                TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
                view.setText(item.itemName);
                return view;
            }

            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.search_history_item, null);
            // Delete clickable
            LinearLayout searchHistoryDelete = view.findViewById(R.id.search_history_delete);
            searchHistoryDelete.setOnClickListener((v) -> {
                // The item is looked up again at click time and removed from both the saved
                // history and the adapter.
                SearchListItem current = getItem(position);
                removeSearchItem(current.itemName);
                remove(current);
                notifyDataSetChanged();
            });

            // History item showing previous query. User can click on it to do the search again.
            TextView query = view.findViewById(R.id.search_history_item);
            query.setText(item.itemName);
            query.setOnClickListener(v -> {
                // Setting the text fires the watcher, which runs the debounced search for that
                // query; the query is also saved to history again.
                searchBox.setText(item.itemName);
                saveSearchItem(item.itemName);
            });

            return view;
        }
    }

    /**
     * Returns RESULT_OK with the code under INTENT_MENU_ITEM_CODE_KEY; the calling click handler
     * sets the exit animation.
     */
    private void finishActivity(String code) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_MENU_ITEM_CODE_KEY, code);
        setResult(RESULT_OK, intent);
        finish();
    }
}

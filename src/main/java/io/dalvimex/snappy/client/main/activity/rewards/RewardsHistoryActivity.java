/*
 * Shows a store's reward transaction history as a paged list that fills in lazily. refreshHistory
 * loads page 1 and sizes the adapter to the total the server reports in a Response-Size header,
 * leaving the unloaded slots null so they render as loading rows. When scrolling stops, a scroll
 * listener asks updateHistory for the page behind a null row at the first or last visible
 * position, and the results are written in place by offset. The store id, name and image come from
 * intent extras; the header shows the name and image, and every request uses the id.
 * Pull-to-refresh starts again from page 1.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.reward.RewardTransaction;
import io.dalvimex.snappy.util.AsyncHttpTaskCallback;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class RewardsHistoryActivity extends SnappyActivity {
    /**
     * Read from INTENT_STORE_ID in onCreate and sent with every history request.
     */
    private String storeId;

    public static final String INTENT_STORE_ID = "storeId";

    public static final String INTENT_STORE_NAME = "storeName";
    public static final String INTENT_STORE_IMAGE = "storeImage";

    private SwipeRefreshLayout refreshLayout;

    /**
     * Used for the request size and for both the row-to-page and page-to-offset arithmetic, so all
     * three stay consistent only while they share this value.
     */
    private static final int PAGE_SIZE = 15;

    private RecyclerViewAdapter mAdapter;

    private LinearLayoutManager mLinearLayoutManager;

    /**
     * The total row count from the last refresh. It is kept across refreshes, so a response
     * without a usable header reuses the old total.
     */
    private int size = 0;

    public RewardsHistoryActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_history);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        Intent intent = getIntent();
        this.storeId = intent.getStringExtra(INTENT_STORE_ID);

        findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView storeName = findViewById(R.id.header_title);
        ImageView storeImage = findViewById(R.id.header_image);

        String storeImageString = getIntent().getStringExtra(INTENT_STORE_IMAGE);
        String storeName_string = getIntent().getStringExtra(INTENT_STORE_NAME);

        // A missing or empty image extra shows the default card background instead.
        if (!TextUtils.isEmpty(storeImageString))
            ImageLoader.loadImage(this, storeImage, storeImageString, R.drawable.rewards_card_bg);
        else storeImage.setImageResource(R.drawable.rewards_card_bg);

        storeName.setText(storeName_string);

        RecyclerView rv = findViewById(R.id.reward_history_list);
        mAdapter = new RecyclerViewAdapter();
        mLinearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(mLinearLayoutManager);
        rv.setAdapter(mAdapter);

        refreshLayout =  findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHistory();
            }
        });

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Pages are requested only for where the list comes to rest, not for rows passed
                // during a scroll or fling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    return;

                int firstIndex = RewardsHistoryActivity.this.mLinearLayoutManager.findFirstVisibleItemPosition();
                int lastIndex = RewardsHistoryActivity.this.mLinearLayoutManager.findLastVisibleItemPosition();
                // A negative index means no row is visible, for example in an empty list, so there
                // is nothing to load.
                if (firstIndex < 0)
                    return;
                //load the page of the first/last visible item if it isn't loaded yet
                if (RewardsHistoryActivity.this.mAdapter.getItem(firstIndex) == null) {
                    // Converts a row index to a 1-based page. With 15 rows per page, row 32 gives
                    // 32 / 15 = 2, plus 1 is page 3, which covers rows 30 to 44.
                    int page = (firstIndex / PAGE_SIZE) + 1;
                    updateHistory(page);
                }
                if (RewardsHistoryActivity.this.mAdapter.getItem(lastIndex) == null) {
                    int page = (lastIndex / PAGE_SIZE) + 1;
                    updateHistory(page);
                }
            }
        });

        // Loads automatically only when SnappySingleton has a user; pull-to-refresh still calls
        // refreshHistory either way.
        if (SnappySingleton.getUser() != null) {
            refreshHistory();
        }
    }

    private void refreshHistory() {
        showLoading();

        SnappyRESTClient.getRewardsHistory(this, storeId,  PAGE_SIZE, 1, new AsyncHttpTaskCallback<RewardTransaction[]>() {
                    @Override
                    public void onCallback(RewardTransaction[] data, cz.msebera.android.httpclient.Header[] headers, int statusCode) {
                        // The response can arrive after the screen has closed, so views are
                        // touched only while UIUtils reports the activity as still valid. Both
                        // callbacks stop the loading indicator and the pull-to-refresh spinner.
                        if (!UIUtils.isActivityStillValid(RewardsHistoryActivity.this))
                            return;

                        hideLoading();
                        refreshLayout.setRefreshing(false);

                        // Uses the first Response-Size header found; a value that is not a number
                        // is ignored and size keeps its value.
                        for (Header h : headers) {
                            if (h.getName().equals("Response-Size")) {
                                try {
                                    size = Integer.valueOf(h.getValue());
                                } catch (NumberFormatException ignored) {
                                }
                                break;
                            }
                        }
                        // Math.max keeps the array at least as long as the returned page. With
                        // Response-Size 40 and 15 items, the array has 40 slots with 25 left null.
                        // With no header and size still 0, it has 15 slots.
                        size = Math.max(size, data.length);
                        //Size the list to the total reported by the server; missing entries stay null until loaded
                        RewardTransaction[] copy = new RewardTransaction[size];
                        System.arraycopy(data, 0, copy, 0, data.length);

                        // Replaces the whole list, so pages loaded before the refresh are
                        // discarded.
                        mAdapter.setTransactionList(copy);
                    }
                },
                new AsyncTaskCallback<ErrorREST>() {
                    @Override
                    public void onCallback(ErrorREST error) {
                        if (!UIUtils.isActivityStillValid(RewardsHistoryActivity.this))
                            return;

                        hideLoading();
                        refreshLayout.setRefreshing(false);

                        // On failure a toast is shown and the list keeps its current rows.
                        UIUtils.showToastError(RewardsHistoryActivity.this, error, R.string.error_transaction_history);
                    }
                });
    }

    private void updateHistory(int page) {
        // Loads one page without the loading indicator. Errors are ignored, so the rows stay null
        // and the next time scrolling stops over them they are requested again.
        SnappyRESTClient.getRewardsHistory(this, storeId,  PAGE_SIZE, page, new AsyncHttpTaskCallback<RewardTransaction[]>() {
                    @Override
                    public void onCallback(RewardTransaction[] data, cz.msebera.android.httpclient.Header[] headers, int statusCode) {
                        if (!UIUtils.isActivityStillValid(RewardsHistoryActivity.this))
                            return;

                        // Page p starts at row (p - 1) * 15, so page 3 fills rows from 30 on.
                        mAdapter.updateTransactionList(data, (page - 1)*PAGE_SIZE);
                    }
                },
                new AsyncTaskCallback<ErrorREST>() {
                    @Override
                    public void onCallback(ErrorREST error) {
                    }
                });
    }


    class RecyclerViewAdapter extends RecyclerView.Adapter {

        /**
         * Each position matches a server row; a null entry is a placeholder for a row not yet
         * loaded.
         */
        List<RewardTransaction> transactionList;

        RecyclerViewAdapter() {
            transactionList = new ArrayList<>();
        }

        /**
         * A null array leaves the list empty.
         */
        void setTransactionList(RewardTransaction[] data) {
            transactionList.clear();
            if (data != null) {
                Collections.addAll(transactionList, data);
            }
            notifyDataSetChanged();
        }

        @Nullable
        RewardTransaction getItem(int i) {
            if (i >= transactionList.size() || i < 0)
                return null;
            else return transactionList.get(i);
        }

        /**
         * Overwrites rows already in the list and appends any that run past its end. For example,
         * start 30 on a 40-row list with 15 items sets rows 30 to 39 and appends the other 5. If
         * start lies beyond the current size, the items are appended at the end rather than at
         * start.
         */
        void updateTransactionList(RewardTransaction[] data, int start) {
            if (data == null)
                return;
            for (int j = 0, i = j + start; j < data.length; j++, i++) {
                if (i < transactionList.size()) {
                    transactionList.set(i, data[j]);
                } else {
                    transactionList.add(data[j]);
                }
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            int layoutIdForListItem = R.layout.reward_history_view;
            View view = inflater.inflate(layoutIdForListItem, parent, false);

            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            // May be null when the row's page has not loaded yet.
            RewardTransaction transaction = transactionList.get(i);

            TransactionViewHolder vh = (TransactionViewHolder) viewHolder;

            if (transaction != null) {
                vh.time.setText(convertTime(transaction.transactionDate));
                // A money amount takes precedence and is formatted for the Canadian locale.
                // Otherwise a non-zero point amount is shown as points, and when both are zero the
                // amount is blank.
                if (transaction.amount != 0.0)
                    vh.amount.setText(UIUtils.getPriceString(transaction.amount, Locale.CANADA));
                else if (transaction.pointAmount != 0)
                    vh.amount.setText(getString(R.string.rewards_x_points, transaction.pointAmount));
                else vh.amount.setText(null);

                vh.type.setText(transaction.name);
                vh.location.setText(transaction.storeName);
            } else {
                // Every field is reset because the holder may be reused from a row that was
                // loaded.
                vh.time.setText(R.string.loading);
                vh.amount.setText("");
                vh.type.setText("");
                vh.location.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return transactionList.size();
        }
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView amount;
        TextView type;
        TextView location;

        TransactionViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.reward_transaction_time);
            type = itemView.findViewById(R.id.reward_transaction_type);
            amount = itemView.findViewById(R.id.reward_transaction_credit);
            location = itemView.findViewById(R.id.reward_transaction_location);
        }
    }

    /**
     * Joda's DateTime(long) reads the value as milliseconds since the epoch.
     */
    private String convertTime(long time) {
        DateTime dateTime = new DateTime(time);
        return Utils.dateTimeToString(this, dateTime);
    }

    /**
     * Finishes with a slide-to-the-right animation instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}

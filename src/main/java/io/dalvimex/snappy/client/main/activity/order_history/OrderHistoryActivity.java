/*
 * Lists the user's past orders for one store in a pull-to-refresh list that loads ten orders per
 * page. onStart and pull-to-refresh fetch the first page and replace the list. As the user nears
 * the end, Paginate calls onLoadMore, and the loaded and total counts decide when paging stops.
 * Tapping a card opens that order's detail screen for a result; if it hands back a store id, this
 * screen finishes with that id so the caller can switch stores. The loading flag is set while a
 * request is in flight, and Paginate reads it before asking for more.
 */
package io.dalvimex.snappy.client.main.activity.order_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paginate.Paginate;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.view.OrderPreviewCard;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryResponseREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.AsyncHttpTaskCallback;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderHistoryActivity extends SnappyActivity implements SwipeRefreshLayout.OnRefreshListener, Paginate.Callbacks {
    /**
     * Result extra that carries the store to switch to. It is read from the detail screen's result
     * and passed on in this screen's own result.
     */
    public static final String INTENT_RESULT_SWITCH_STORE_ID = "switchStoreId";
    public static final String INTENT_STORE_ID = "storeId";
    private static final int PAGE_SIZE = 10;

    /**
     * Store whose orders are listed, read from the starting intent.
     */
    String storeId;
    SwipeRefreshLayout refreshLayout;
    RecyclerView orderHistoryList;
    OrderHistoryAdapter orderHistoryAdapter;
    private View noResult;

    /**
     * Server-reported total and the number of rows held. While both are 0, hasLoadedAllItems is
     * true, so Paginate asks for no pages before the first page arrives or after the first load
     * fails.
     */
    int totalCount = 0;
    int loadedCount = 0;
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        ActionBar topBar = getSupportActionBar();
        storeId = getIntent().getStringExtra(INTENT_STORE_ID);
        if (topBar != null) {
            UIUtils.setActionBarStyles(this, topBar, false);
            topBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            topBar.setCustomView(R.layout.action_bar_back_exit);
            View customView = topBar.getCustomView();
            customView.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFinish(false, null);
                }
            });
            ((TextView) customView.findViewById(R.id.action_bar_title)).setText(R.string.order_history_title);
            customView.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
        }
        noResult = findViewById(R.id.no_results);
        refreshLayout = findViewById(R.id.order_history_refresh);
        refreshLayout.setOnRefreshListener(this);
        orderHistoryList = findViewById(R.id.order_history_list);
        orderHistoryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        orderHistoryAdapter = new OrderHistoryAdapter(this);
        orderHistoryList.setAdapter(orderHistoryAdapter);
        // Paginate asks for more once the last visible row is within 3 rows of the end, and shows
        // a loading row in the meantime.
        Paginate.with(orderHistoryList, this)
                .setLoadingTriggerThreshold(3)
                .addLoadingListItem(true)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the detail screen, so the list is fetched
        // again each time.
        showLoading();
        getOrderHistory();
    }

    private void getOrderHistory() {
        totalCount = 0;
        loadedCount = 0;
        loading = true;
        SnappyRESTClient.getUserOrderHistory(
                this,
                storeId,
                PAGE_SIZE,
                1,
                new AsyncHttpTaskCallback<OrderHistoryResponseREST>() {
                    @Override
                    public void onCallback(@Nullable OrderHistoryResponseREST result, @Nullable Header[] headers, int statusCode) {
                        totalCount = 0;
                        loadedCount = 0;
                        hideLoading();
                        refreshLayout.setRefreshing(false);
                        // An empty or missing page shows the no-results view and clears the list;
                        // otherwise the first page replaces whatever the adapter held.
                        if (result != null && result.currentPage != null && result.currentPage.length != 0) {
                            loadedCount = result.currentPage.length;
                            orderHistoryList.setVisibility(View.VISIBLE);
                            noResult.setVisibility(View.GONE);
                            totalCount = result.totalSize;
                            orderHistoryAdapter.setData(result.currentPage);
                        } else {
                            orderHistoryList.setVisibility(View.GONE);
                            noResult.setVisibility(View.VISIBLE);
                            totalCount = 0;
                            orderHistoryAdapter.setData(null);
                        }
                        loading = false;
                    }
                },
                new AsyncTaskCallback<ErrorREST>() {
                    @Override
                    public void onCallback(ErrorREST error) {
                        loading = false;
                        hideLoading();
                        refreshLayout.setRefreshing(false);
                        UIUtils.showToastError(OrderHistoryActivity.this, error, R.string.error_order_history);
                    }
                }
        );
    }

    @Override
    public void onLoadMore() {
        loading = true;
        // Integer division gives the page after the last full one: 10 loaded rows request page 2
        // and 20 request page 3, but 15 also request page 2, which fetches that page again.
        int nextPageNumber = (loadedCount / PAGE_SIZE) + 1;
        SnappyRESTClient.getUserOrderHistory(
                this,
                storeId,
                PAGE_SIZE,
                nextPageNumber,
                new AsyncHttpTaskCallback<OrderHistoryResponseREST>() {
                    @Override
                    public void onCallback(@Nullable OrderHistoryResponseREST result, @Nullable Header[] headers, int statusCode) {
                        if (result == null || result.currentPage == null || result.currentPage.length <= 0) {
                            // An empty page means the end was reached. totalCount drops to
                            // loadedCount, so hasLoadedAllItems turns true and paging stops.
                            totalCount = loadedCount;
                        } else {
                            // The offset comes from the server's own page number and size. Page 2
                            // with size 10 starts at row 10, and 7 orders there give a
                            // newLoadedCount of 17.
                            int offset = (result.pageNumber-1)*result.pageSize;
                            int newLoadedCount = result.currentPage.length+offset;
                            // Taking the maximum stops the count from shrinking when a page that
                            // is fetched again is shorter than the rows already held.
                            loadedCount = Math.max(loadedCount, newLoadedCount);
                            orderHistoryAdapter.insertData(offset, result.currentPage);
                        }
                        loading = false;
                    }
                },
                new AsyncTaskCallback<ErrorREST>() {
                    @Override
                    public void onCallback(ErrorREST error) {
                        // The counts are left as they were, so Paginate may ask for the same page
                        // again.
                        loading = false;
                        UIUtils.showToastError(OrderHistoryActivity.this, error, R.string.error_order_history);
                    }
                }
        );
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Paginate reads this together with isLoading to decide whether to call onLoadMore.
        return loadedCount >= totalCount;
    }

    @Override
    public void onRefresh() {
        getOrderHistory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the detail screen's result is handled here; a result without a store id leaves this
        // screen open.
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL) {
            if (resultCode == RESULT_OK && data != null) {
                String storeId = data.getStringExtra(INTENT_RESULT_SWITCH_STORE_ID);
                if (storeId != null) {
                    onFinish(true, storeId);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        onFinish(false, null);
    }

    /**
     * A result is set only when switching stores; a plain back press or back tap finishes without
     * one. The exit animation slides the opposite way to the one used when the detail screen
     * opens.
     */
    private void onFinish(boolean switchStore, @Nullable String storeId) {
        if (switchStore) {
            Intent data = new Intent();
            data.putExtra(INTENT_RESULT_SWITCH_STORE_ID, storeId);
            setResult(RESULT_OK, data);
        }
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    class OrderHistoryViewHolder extends RecyclerView.ViewHolder {
        Context context;
        OrderPreviewCard view;
        OrderHistoryViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            view = itemView.findViewById(R.id.order_preview_card);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The card's order is read when it is tapped, so a card that holds no order
                    // opens nothing.
                    OrderHistoryREST orderInfo = OrderHistoryViewHolder.this.view.getOrder();
                    if (orderInfo != null) {
                        Intent orderDetails = new Intent(OrderHistoryViewHolder.this.context, OrderHistoryDetailActivity.class);
                        orderDetails.putExtra("orderId", orderInfo.orderId);
                        orderDetails.putExtra("storeImage", orderInfo.storeImage);
                        // Started for a result, so a store switch chosen on the detail screen
                        // comes back through onActivityResult.
                        startActivityForResult(orderDetails, AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL);
                        OrderHistoryActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }
                }
            });
        }
    }

    private class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryViewHolder> {

        @NonNull List<OrderHistoryREST> data = new ArrayList<>();
        Context context;

        OrderHistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public OrderHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.view_order_history_card, parent, false);
            // The padding is set in code on each new row.
            int padding = getResources().getDimensionPixelSize(R.dimen.padding);
            itemView.setPadding(padding, padding, padding, padding);
            return new OrderHistoryViewHolder(context, itemView);
        }

        @Override
        public void onBindViewHolder(OrderHistoryViewHolder holder, int position) {
            OrderHistoryREST item = data.get(position);
            holder.view.setOrder(item);
        }

        /**
         * Places a page of orders at its row offset and tells the list which rows changed and
         * which were added.
         */
        void insertData(int index, @NonNull OrderHistoryREST[] newData) {
            int oldSize = data.size();
            // An index at or past the end appends, so the rows go at the end even if there is a
            // gap. Otherwise the rows the new page covers are replaced and later rows are kept. For example,
            // with 15 held and a page of 10 at index 10, 5 rows change and 5 are inserted at 15.
            if (index >= oldSize) {
                Collections.addAll(data, newData);
                notifyItemRangeInserted(oldSize, newData.length);
            } else {
                // copy the kept head, since clearing the list invalidates a subList view
                List<OrderHistoryREST> buffer= new ArrayList<>(data.subList(0, index));
                List<OrderHistoryREST> tail = new ArrayList<>(data.subList(Math.min(index + newData.length, oldSize), oldSize));
                data.clear();
                data.addAll(buffer);
                Collections.addAll(data, newData);
                data.addAll(tail);
                // When the page is shorter than the rows after index, nothing is inserted. For
                // example, 25 held rows and a page of 10 at index 10 change rows 10 to 19, keep
                // rows 20 to 24 and insert none.
                int changedOrders = Math.min(oldSize-index, newData.length);
                notifyItemRangeChanged(index, changedOrders);
                notifyItemRangeInserted(oldSize, newData.length-changedOrders);
            }
        }

        /**
         * Replaces every row; a null array leaves the list empty, and the whole list is redrawn.
         */
        void setData(@Nullable OrderHistoryREST[] newData) {
            data.clear();
            if (newData != null) {
                Collections.addAll(data, newData);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}

/*
 * Shows a titled section holding a preview card of the most recent order, or hides itself when
 * there is nothing to show. refreshView picks the source: an unsaved local cart is turned into a
 * mock history by fetching its store, a signed-in user gets the latest history from the REST
 * client, and a guest with no cart hides the section. Both asynchronous paths end in
 * updateViewImpl, which sets visibility, fills the card and shows the view-all button only for
 * signed-in users. setStoreId narrows the server request to one store and also prevents the
 * unsaved-cart path.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.AsyncHttpTaskCallback;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

public class OrderHistoryTitledView extends TitledView {
    OrderPreviewCard orderPreviewCard;
    /**
     * Null means no store filter; any non-null value prevents the unsaved-cart case in
     * refreshView.
     */
    @Nullable String storeId = null;

    public OrderHistoryTitledView(Context context) {
        super(context);
        init(context);
    }

    public OrderHistoryTitledView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderHistoryTitledView(Context context,  @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * title, underline and content come from TitledView; the preview card is added to content at
     * full width.
     */
    private void init(Context context) {
        title.setText(R.string.recent_order_title);
        underline.setBackgroundColor(ContextCompat.getColor(context, R.color.new_secondary_color));

        orderPreviewCard = new OrderPreviewCard(context);
        FrameLayout.LayoutParams orderParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(orderPreviewCard, orderParams);
    }

    public void setStoreId(@Nullable String storeId) {
        this.storeId = storeId;
    }

    public void refreshView() {
        final UserREST user = SnappySingleton.getUser();

        // get the current order
        final OrderREST order = SnappySingleton.getOrder();
        // True only for a cart with at least one item that has no order id yet, while no store
        // filter is set. Example: a guest with 2 items in a new cart and storeId null gets a mock
        // history rather than a hidden view.
        boolean hasUnsavedOrder = order != null && TextUtils.isEmpty(order.getOrderId()) && order.getItemCount() > 0 && storeId == null;
        // Reaching the final else means a signed-in user with no unsaved cart, so the server is
        // asked for history.
        if(user == null && !hasUnsavedOrder) {
            setVisibility(GONE);
        }
        else if(hasUnsavedOrder) {
            // make a mock order history
            SnappySingleton.getInstance().getStoreFromStoreId(
                    getContext(),
                    true,
                    order.getStoreId(),
                    new AsyncTaskCallback<StoreREST>() {
                @Override
                public void onCallback(@Nullable StoreREST store) {
                    OrderHistoryREST history = new OrderHistoryREST(order, store);
                    updateViewImpl(history);
                }
            });
        }
        else {
            SnappyRESTClient.getLatestUserOrderHistory(
                    getContext(),
                    storeId,
                    new AsyncHttpTaskCallback<OrderHistoryREST>() {
                        @Override
                        public void onCallback(@Nullable OrderHistoryREST orderHistoryREST, @Nullable Header[] headers, int statusCode) {
                            updateViewImpl(orderHistoryREST);
                        }
                    },
                    new AsyncTaskCallback<ErrorREST>() {
                        @Override
                        public void onCallback(@Nullable ErrorREST error) {
                            // A 404 means the user has no order history and is not shown as an
                            // error; every error path still hides the view through
                            // updateViewImpl(null).
                            if(error.statusCode != 404) {
                                UIUtils.showToastError(getContext(), error, R.string.error_get_order);
                            }

                            updateViewImpl(null);
                        }
                    });
        }
    }

    /**
     * Returns what the preview card currently holds, which may lag behind a refreshView still in
     * progress.
     */
    @Nullable
    public OrderHistoryREST getData() {
        return orderPreviewCard.getOrder();
    }

    private void updateViewImpl(@Nullable OrderHistoryREST order) {
        if(order == null) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
            orderPreviewCard.setOrder(order);

            if(SnappySingleton.getUser() == null) {
                // INVISIBLE rather than GONE keeps the button's space, so the header layout looks
                // the same for guests.
                viewAllBtn.setVisibility(INVISIBLE);
            }
            else {
                viewAllBtn.setVisibility(VISIBLE);
            }
        }
    }
}

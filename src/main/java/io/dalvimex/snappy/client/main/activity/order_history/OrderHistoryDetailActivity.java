/*
 * Shows one past order fetched from the server by id and lets the user put its items back into the
 * current cart. onCreate reads the order id and header image URL from the intent, fetches the
 * order, stores it in `order` and has displayOrder build one row per item. An add button click
 * goes through onClick, which first makes sure the singleton cart belongs to the order's store.
 * addItemImpl then loads that store and its menus, checks the item and opens the item
 * configuration screen. The configured item comes back through onActivityResult into
 * addItemToCart, which adds it to the singleton cart and refreshes the cart bar.
 */
package io.dalvimex.snappy.client.main.activity.order_history;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener so that every add button shares one handler, which finds its
 * item through the view's tag.
 */
public class OrderHistoryDetailActivity extends SnappyActivity implements View.OnClickListener {

    /**
     * When this extra is missing or empty, no fetch is made and the screen shows only the title
     * and the header image.
     */
    public static final String INTENT_ORDER_ID = "orderId";
    /**
     * When this extra is absent, the header image is hidden rather than left empty.
     */
    public static final String INTENT_STORE_IMAGE = "storeImage";
    /**
     * This result extra holds the order's store id and is set only when the user leaves through
     * the cart bar.
     */
    public static final String INTENT_RESULT_SWITCH_STORE_ID = "switchStoreId";

    View shoppingCartBar;
    TextView cartItems;
    /**
     * Stays null until the fetch succeeds, and is only ever set to a non-null value, so every
     * handler that checks it can rely on it afterwards.
     */
    @Nullable
    private OrderREST order;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history_detail);

        String orderId = getIntent().getStringExtra(INTENT_ORDER_ID);
        // toolbar
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.back, null);
            if (upArrow != null) {
                // Tints the back arrow to the action bar foreground colour; SRC_ATOP keeps the
                // arrow's shape and replaces its colour.
                upArrow.setColorFilter(ContextCompat.getColor(this, R.color.action_bar_foreground), PorterDuff.Mode.SRC_ATOP);
                supportActionBar.setHomeAsUpIndicator(upArrow);
            }
        }
        CollapsingToolbarLayout collapsingToolBar = findViewById(R.id.collapsing_tool_bar);
        collapsingToolBar.setTitle(getString(R.string.order) + " #" + orderId);

        // Shopping cart
        shoppingCartBar = findViewById(R.id.shopping_cart_bar);
        // Tapping the cart bar finishes with the switch-store result, unlike back or up, which
        // finish without one.
        shoppingCartBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish(true);
            }
        });
        cartItems = findViewById(R.id.cart_total);


        // header image
        ImageView headerImage = findViewById(R.id.header_image);
        String imgUrl = getIntent().getStringExtra(INTENT_STORE_IMAGE);
        if (imgUrl != null) {
            ImageLoader.loadImage(this, headerImage, imgUrl, 0);
        } else {
            headerImage.setVisibility(View.GONE);
        }

        // The callbacks run later, so `order` stays null in the meantime and any click before then
        // is ignored.
        if (!TextUtils.isEmpty(orderId)) {
            SnappyRESTClient.getUserOrderById(this, orderId, new AsyncTaskCallback<OrderREST>() {
                @Override
                public void onCallback(@Nullable OrderREST data) {
                    // A successful call with no body is reported with the same error message as a
                    // failed call.
                    if (data != null) {
                        order = data;
                        displayOrder(data);
                    } else {
                        UIUtils.showToastError(OrderHistoryDetailActivity.this, null, R.string.error_get_order);
                    }
                }
            }, new AsyncTaskCallback<ErrorREST>() {
                @Override
                public void onCallback(@Nullable ErrorREST errorREST) {
                    UIUtils.showToastError(OrderHistoryDetailActivity.this, errorREST, R.string.error_get_order);
                }
            });
        }
    }

    /**
     * The bar is shown only when the singleton cart has items and belongs to this order's store.
     * For example, a cart with 3 items from store A and an order from store B leaves the bar
     * hidden.
     */
    private void updateShoppingCartBar() {
        OrderREST cart = SnappySingleton.getOrder();
        if (cart == null || cart.getItemCount() == 0) {
            this.shoppingCartBar.setVisibility(View.GONE);
            return;
        }

        // needs to be same store
        if (this.order == null || !(this.order.getStoreId().equals(cart.getStoreId()))) {
            this.shoppingCartBar.setVisibility(View.GONE);
            return;
        }

        this.shoppingCartBar.setVisibility(View.VISIBLE);
        this.cartItems.setText(getString(R.string.n_cart_items,
                cart.getItemCount()));
    }

    /**
     * Rows are appended to the container without clearing it first. Sub-orders whose status is
     * CANCELLED contribute no rows.
     */
    private void displayOrder(@NonNull OrderREST order) {
        List<SubOrder> subOrders = order.getSubOrderList();
        LinearLayout orderContainer = findViewById(R.id.order_container);
        for (SubOrder subOrder : subOrders) {
            if (subOrder.getOrderStatus() == SubOrder.SUBORDER_STATUS.CANCELLED) {
                continue;
            }
            for (OrderItem orderItem : subOrder.getOrderItems()) {
                final View orderView = getLayoutInflater().inflate(R.layout.order_history_item, orderContainer, false);
                LinearLayout orderItemContainer = orderView.findViewById(R.id.order_history_item_content);
                OrderItemView view = new OrderItemView(this);
                view.setData(orderItem, null, Locale.CANADA, false);
                orderItemContainer.addView(view, new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                orderContainer.addView(orderView);

                Button addItem = orderView.findViewById(R.id.order_item_add_button);
                // For unpaid orders the button is hidden, but it still gets its tag and listener.
                if (order.getOrderStatus() == OrderREST.ORDER_STATUS.UNPAID) {
                    addItem.setVisibility(View.GONE);
                }
                addItem.setTag(orderItem);
                addItem.setOnClickListener(this);
            }
        }
        // Runs after `order` has been assigned, so the same-store check in updateShoppingCartBar
        // can pass.
        updateShoppingCartBar();
    }

    /**
     * Handles three cases. With no store in the singleton, the user is asked to create a cart.
     * With a store different from the order's, the context is switched without asking. With the
     * same store, the item is added at once.
     */
    @Override
    public void onClick(View v) {
        if (order == null) {
            return;
        }
        Object tagObj = v.getTag();
        if (!(tagObj instanceof OrderItem)) {
            return;
        }
        final OrderItem orderItem = (OrderItem) tagObj;
        StoreREST cartStore = SnappySingleton.getStore();
        if (cartStore == null) {
            UIUtils.showConfirmation(this, getString(R.string.create_cart_title), getString(R.string.create_cart_message), getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showLoading();
                            // `order` is read again inside this later callback; since it is never
                            // reset to null, the check at the top of onClick still holds.
                            Utils.loadStoreAndMenusAndChangeContext(OrderHistoryDetailActivity.this, order.getStoreId(), new AsyncTaskCallback<Boolean>() {
                                @Override
                                public void onCallback(@Nullable Boolean loadSuccess) {
                                    hideLoading();
                                    // A null or false load result skips the add, and no message is
                                    // shown here.
                                    if (loadSuccess == Boolean.TRUE) {
                                        addItemImpl(orderItem);
                                    }
                                }
                            });
                        }
                    },
                    getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );

        } else if (!TextUtils.equals(cartStore.getStoreId(), order.getStoreId())) {
            showLoading();
            Utils.loadStoreAndMenusAndChangeContext(this, order.getStoreId(), new AsyncTaskCallback<Boolean>() {
                @Override
                public void onCallback(@Nullable Boolean loadSuccess) {
                    hideLoading();
                    if (loadSuccess == Boolean.TRUE) {
                        addItemImpl(orderItem);
                    }
                }
            });
        } else {
            addItemImpl(orderItem);
        }
    }

    /**
     * The spinner is shown only when the store is not already cached, and shown again only when
     * its menus are not all loaded. The item is then checked against the loaded store. A valid
     * item opens the configuration screen for a result; an invalid one shows a toast.
     */
    private void addItemImpl(final OrderItem orderItem) {
        if (order == null) {
            return;
        }
        if (!SnappySingleton.getInstance().hasStoreInCache(order.getStoreId())) {
            showLoading();
        }
        SnappySingleton.getInstance().getStoreFromStoreId(this, true, order.getStoreId(), new AsyncTaskCallback<StoreREST>() {
            @Override
            public void onCallback(@Nullable final StoreREST store) {
                if (store != null) {
                    if (!store.isAllMenusLoaded()) {
                        showLoading();
                    }
                    store.loadAllMenus(OrderHistoryDetailActivity.this, new AsyncTaskCallback<Boolean>() {
                        @Override
                        public void onCallback(@Nullable Boolean loadSuccess) {
                            // hideLoading runs on every outcome, including when no spinner was
                            // shown.
                            hideLoading();

                            if (loadSuccess != Boolean.TRUE) {
                                return;
                            }
                            if (Utils.isOrderItemStillValid(orderItem, store)) {
                                Intent intent = OrderItemConfigurationActivity.getCreateIntent(OrderHistoryDetailActivity.this,
                                        orderItem, false, null, true);
                                // The configured item comes back through onActivityResult with
                                // this same request code.
                                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
                            } else {
                                Toast.makeText(OrderHistoryDetailActivity.this, R.string.error_order_item_no_longer_valid_for_reorder, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, false);
                } else {
                    // When no store is returned, the spinner is hidden and nothing else happens.
                    hideLoading();
                }
            }
        });
    }

    /**
     * The item is dropped without notice when there is no cart or when the cart belongs to another
     * store, for example if the store changed while the configuration screen was open.
     */
    private void addItemToCart(@Nullable OrderItem orderItem) {
        if (orderItem == null || order == null) {
            return;
        }
        OrderREST cart = SnappySingleton.getOrder();
        if (cart == null || !TextUtils.equals(cart.getStoreId(), order.getStoreId())) {
            return;
        }
        cart.addOrderItem(orderItem);
        updateShoppingCartBar();
    }

    /**
     * The item is added whenever the returned data carries an "orderItem" extra, whatever the
     * result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION) {
            if (data != null) {
                OrderItem item = data.getParcelableExtra("orderItem");
                if (item != null) {
                    addItemToCart(item);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        onFinish(false);
    }

    /**
     * Only the cart-bar path sets RESULT_OK with the store id. Back and up finish without setting
     * a result here. The slide animation plays in reverse of a forward navigation.
     */
    private void onFinish(boolean explicitFinishToShopping) {
        if (order != null && explicitFinishToShopping) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_RESULT_SWITCH_STORE_ID, order.getStoreId());
            setResult(RESULT_OK, intent);
        }
        finish();
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * The toolbar up arrow behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onFinish(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

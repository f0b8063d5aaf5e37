/*
 * Shows the current order as a cart screen with four parts: a collapsible list of items already
 * sent to the store, a list of items not yet submitted, an optional swipeable coupon row, and a
 * table or mode label with a subtotal. Deleting, editing, logging in, scanning a table and
 * removing a coupon all end in refreshShoppingCart, which asks the order for a fresh server view
 * and then redraws through updateOrder and updateCheckoutText. The checkout button asks
 * getCheckoutStatus for a state, and handleSubmit routes that state to delivery, payment, table
 * scanning, dining-mode choice or direct submission. Those screens report back through
 * onActivityResult, which often calls handleSubmit or doSubmitOrder again after a refresh. A local
 * broadcast receiver reacts to order status and table updates while the screen is resumed.
 */
package io.dalvimex.snappy.client.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.rewards.CouponView;
import io.dalvimex.snappy.client.main.activity.shoppingcart.BonusActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.ScanStoreQRCodeActivity;
import io.dalvimex.snappy.client.main.view.OrderItemAdapter;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartActivity extends ShoppingCartBaseActivity {
    /**
     * Set to true in the result intent when the user taps "order more"; it travels with
     * RESULT_CLOSE_CART so the caller can tell a return to the menu apart from a plain close.
     */
    public static final String INTENT_RESULT_SHOW_MENU = "showMenu";
    /**
     * Boolean extra read in onCreate; when it is false or absent, the order-more button is hidden.
     */
    public static final String INTENT_SHOW_ADD_MORE_BUTTON = "addMore";

    private View checkoutSection;
    private TextView table;
    private TextView checkout;
    private TextView subTotal;
    private TextView title;
    private ExpandableListView pastItemContainer;
    private RecyclerView newItemContainer;
    private SwipeLayout couponContainer;
    private View editCoupon;
    private CouponView couponView;
    private OrderItemAdapter newItemAdapter;

    /**
     * Created with the field so onCreate can attach it to the list before the first refresh fills
     * it.
     */
    private ShoppingCartExpandableListAdapter pastItemAdapter = new ShoppingCartExpandableListAdapter();
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards both registration and unregistration, so that onCreate followed by onResume registers
     * only once and onPause does not unregister twice.
     */
    private boolean isReceiverRegistered;

    /**
     * Started for a result so the caller learns whether checkout finished, the cart was closed or
     * the menu should be shown; every exit path here pairs this slide-in with slide_out_to_top.
     */
    public static void showShoppingCart(@NonNull Activity source, int requestCode, boolean addMore) {
        Intent intent = new Intent(source, ShoppingCartActivity.class);
        intent.putExtra(INTENT_SHOW_ADD_MORE_BUTTON, addMore);
        source.startActivityForResult(intent, requestCode);
        source.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_stay);
    }

    @Override
    protected void createActionBar() {
        // Replaces the stock bar with a custom view that holds the title, the table label and the
        // exit icon; the title is later set to the order id, and the table label is set by
        // updateTableNo.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_shopping_cart);
            UIUtils.setActionBarStyles(this, actionBar, false);

            title = actionBar.getCustomView().findViewById(R.id.action_bar_cart_title);

            table = actionBar.getCustomView().findViewById(R.id.action_bar_cart_table);
            // The label opens the QR scanner only when the store supports dine-in; its result
            // returns under the plain scan request code, so handleScanQR sets the table without
            // going on to submit.
            table.setOnClickListener(view -> {
                StoreREST store = SnappySingleton.getStore();
                if (store != null && store.getFeatures().isDineInSupported()) {
                    Intent intent = new Intent(this, ScanStoreQRCodeActivity.class);
                    intent.putExtra("storeId", store.getStoreId());
                    startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE);
                }
            });

            ((ImageView) actionBar.getCustomView().findViewById(R.id.action_bar_cart_exit)).setOnClickListener(view -> onClose());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        // Almost every method below reads order and store without further checks, so without them
        // the screen shows an error and closes before any view is wired.
        if (order == null || store == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            onClose();
            return;
        }

        pastItemContainer = findViewById(R.id.past_item_container);
        pastItemContainer.setAdapter(pastItemAdapter);

        newItemContainer = findViewById(R.id.new_item_container);
        // The adapter reports edits and deletes back here; an edit opens item configuration, whose
        // result is merged in onActivityResult, while a delete changes the order directly.
        newItemAdapter = new OrderItemAdapter(this,
                new OrderItemAdapter.OrderItemAdapterListener() {
                    @Override
                    public void onEdit(@NonNull OrderItem orderItem) {
                        Intent intent = OrderItemConfigurationActivity.getCreateIntent(ShoppingCartActivity.this, orderItem, true, null, true);
                        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
                    }

                    @Override
                    public void onDelete(@NonNull OrderItem orderItem) {
                        if (order != null) {
                            // Only a non-negative index counts as a removal, and the same index is
                            // then removed from the adapter, which keeps the adapter positions in
                            // step with the order's item list.
                            int index = order.removeItemWithUuid(orderItem.getUuid());
                            if (index >= 0) {
                                newItemAdapter.removeItemAt(index);
                                // The refresh afterwards updates the subtotal and the checkout
                                // label from the server view.
                                refreshShoppingCart(null);
                            }
                        }
                    }
                },
                locale);
        newItemContainer.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL,
                false));

        newItemContainer.setAdapter(newItemAdapter);

        couponContainer = findViewById(R.id.coupon_container);
        couponView = couponContainer.findViewById(R.id.coupon_view);
        // A drag from the left edge reveals the back view with the edit and delete controls
        // underneath the coupon; right swipes are disabled.
        couponContainer.setShowMode(SwipeLayout.ShowMode.LayDown);
        couponContainer.setRightSwipeEnabled(false);
        couponContainer.addDrag(SwipeLayout.DragEdge.Left, couponContainer.findViewById(R.id.coupon_back_view));
        // When hasNewCoupon is false, the row cannot be swiped, and the tap listener below returns
        // early, so the edit and delete controls stay hidden.
        if (!order.hasNewCoupon()) {
            couponContainer.setSwipeEnabled(false);
        }
        // A tap on the coupon toggles the row between open and closed as an alternative to
        // dragging; any other status, such as a drag in progress, is ignored.
        couponView.setListener(
                coupon -> {
                    if (!order.hasNewCoupon()) {
                        return;
                    }
                    if (couponContainer.getOpenStatus() == SwipeLayout.Status.Close) {
                        couponContainer.open(SwipeLayout.DragEdge.Left);
                    } else if (couponContainer.getOpenStatus() == SwipeLayout.Status.Open) {
                        couponContainer.close();
                    }
                }
        );

        editCoupon = couponContainer.findViewById(R.id.coupon_edit);
        editCoupon.setOnClickListener(view -> editCoupon());

        ImageView deleteCoupon = couponContainer.findViewById(R.id.coupon_delete);
        deleteCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row slides left by its own width and fades out over 300 ms, and deleteCoupon
                // runs only when the animation ends, so the refresh that hides the container does
                // not cut the animation short.
                couponContainer.animate().translationX(-couponContainer.getWidth()).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        deleteCoupon();
                    }
                });
            }
        });

        View button = findViewById(R.id.shopping_cart_order_more);
        boolean addMore = getIntent().getBooleanExtra(INTENT_SHOW_ADD_MORE_BUTTON, false);
        if (addMore) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        button.setOnClickListener(view -> {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(INTENT_RESULT_SHOW_MENU, true);
            // RESULT_CLOSE_CART with showMenu lets the caller tell "add more items" apart from
            // onClose, which returns RESULT_CANCELED with no data.
            setResult(RESULT_CLOSE_CART, returnIntent);
            finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
        });

        checkoutSection = findViewById(R.id.shopping_cart_checkout_container);
        checkoutSection.setOnClickListener(view -> {
            if (order == null) {
                return;
            }

            // An invalid order is stopped here, before any login prompt or status routing.
            if (order.hasError()) {
                Toast.makeText(this, R.string.error_invalid_order, Toast.LENGTH_SHORT).show();
                return;
            }

            // A guest is sent to login first; on RESULT_OK, onActivityResult reloads the order and
            // calls handleSubmit after a refresh, so checkout continues without a second tap.
            if (SnappySingleton.getUser() == null) {
                startActivityForResult(new Intent(this, SpeedLoginActivity.class), AppConstants.INTENT_REQUEST_CODE_LOGIN);
            } else {
                handleSubmit();
            }
        });

        checkout = findViewById(R.id.shopping_cart_checkout);
        subTotal = findViewById(R.id.shopping_cart_checkout_amount);

        // The first refresh draws the lists; updateTableNo also sets the checkout label from local
        // state while that request is still running.
        refreshShoppingCart(null);
        updateTableNo();

        // Listen for order status and table updates
        if (mRegistrationBroadcastReceiver == null) {
            // Built once per instance and reused each time onResume registers it again.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The "data" bundle carries a "category"; "ORDER_ACCEPT" shows the accepted
                    // dialog and any other value shows the canceled dialog, then a refresh picks
                    // up the new sub-order statuses.
                    if ("Order_Update_Event".equals(intent.getAction())) {
                        Bundle bundle = intent.getBundleExtra("data");
                        String orderStatus = bundle.getString("category");
                        String dialogContent =
                                ("ORDER_ACCEPT".equals(orderStatus))
                                        ? ShoppingCartActivity.this.getString(R.string.order_accepted_content)
                                        : ShoppingCartActivity.this.getString(R.string.order_canceled_content);
                        String dialogTitle =
                                ("ORDER_ACCEPT".equals(orderStatus))
                                        ? ShoppingCartActivity.this.getString(R.string.order_accepted_title)
                                        : ShoppingCartActivity.this.getString(R.string.order_canceled_title);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCartActivity.this);
                        builder.setMessage(dialogContent).setTitle(dialogTitle);
                        builder.setPositiveButton(getString(R.string.confirm), (DialogInterface dialog, int which) -> dialog.dismiss());
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        refreshShoppingCart(null);
                        Log.i("ShoppingCart", "Shopping cart update");
                    } else if ("BeaconTableUpdate".equals(intent.getAction())) {
                        updateTableNo();
                        Log.i("ShoppingCart", "Table changed.");
                    }
                }
            };
        }
        if (!isReceiverRegistered) {
            registerReceiver();
        }
    }

    /**
     * Refreshes only when the order reports that the coupon was removed.
     */
    private void deleteCoupon() {
        if (order.removeCoupon()) {
            refreshShoppingCart(null);
        }
    }

    /**
     * Editing needs both a coupon tied to an order item and a current store coupon with a menu
     * item; the edited item comes back under INTENT_REQUEST_CODE_COUPON_CONFIGURATION and replaces
     * the coupon's item.
     */
    private void editCoupon() {
        OrderCouponItem coupon = order.getCoupon();
        if (coupon == null || coupon.orderItem == null) {
            return;
        }
        StoreCouponREST storeCoupon = SnappySingleton.getInstance().currentCoupon;
        if (storeCoupon == null || storeCoupon.menuItem == null) {
            return;
        }
        Intent intent = OrderItemConfigurationActivity.getCreateIntent(this, coupon.orderItem, true, storeCoupon.menuItem, false);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_COUPON_CONFIGURATION);
    }

    private void handleSubmit() {
        // CLOSED, EMPTY and DINE_IN_WAITING_CONFIRM have no case here, so a tap in those states
        // does nothing, and the label from updateCheckoutText is all the user sees.
        SHOPPING_CART_STATUS status = getCheckoutStatus();
        switch (status) {
            case TAKEOUT:
                handleTakeout();
                break;
            case DINE_IN_NO_TABLE:
                handleDineInNoTable();
                break;
            case DINE_IN_CHECK_OUT:
                checkoutSection.setClickable(true);
                // Payment results go through handleActivityFinish, where RESULT_CHECKOUT_FINISHED
                // closes the cart with RESULT_OK.
                Intent intent = new Intent(this, PayOrderActivity.class);
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_PAY_ORDER);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                break;
            case DINE_IN_SUBMIT:
                handleDineInSubmit();
                break;
            case UNKNOWN_ORDER_TYPE:
                handleUnknownType();
                break;
        }
    }

    /**
     * Dine-in items are sent only after this confirmation; only the confirm button reaches
     * doSubmitOrder.
     */
    private void handleDineInSubmit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.submit_dine_in_content)).setTitle(getString(R.string.submit_order_title));
        builder.setPositiveButton(getString(R.string.confirm),
                (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    doSubmitOrder();
                });
        builder.setNegativeButton(getString(R.string.cancel),
                (DialogInterface dialog, int which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void doSubmitOrder() {
        // Checkout is disabled while the request runs so a second tap cannot submit twice; both
        // callbacks enable it again.
        checkoutSection.setClickable(false);
        showLoading();
        // Captured before submitting because the response may give the order an id; only a first
        // submission, with no id yet, can lead to the bonus screen.
        final boolean isNewOrder = Utils.isEmpty(order.getOrderId());
        order.submitOrder(this,
                (rest) -> {
                    hideLoading();
                    String orderId = (rest == null) ? null : rest.getOrderId();
                    if (!Utils.isEmpty(orderId)) {
                        title.setText(String.format(getString(R.string.shopping_cart_title_existing_order), orderId));
                    }
                    // Redraws from the submit response instead of the local order; a null response
                    // hides both lists and the coupon and clears the subtotal.
                    updateOrder(rest);
                    updateCheckoutText();
                    checkoutSection.setClickable(true);

                    StoreREST store = SnappySingleton.getStore();
                    // A resubmission, or a missing store, skips the bonus and goes straight to the
                    // order-ahead confirmation check.
                    if (!isNewOrder || store == null) {
                        onSubmitOrderFinished();
                        return;
                    }

                    // When the response has a bonus whose code matches a menu item, BonusActivity
                    // shows the price and the item description, and its result then reaches
                    // onSubmitOrderFinished; a code with no matching menu item shows nothing
                    // further.
                    OrderItem bonus = (rest == null) ? null : rest.getBonus();
                    if (bonus != null) {
                        Intent intent = new Intent(ShoppingCartActivity.this, BonusActivity.class);
                        String itemCode = bonus.getCode();
                        MenuItem menuItem = store.getItemByCode(itemCode);
                        if (menuItem != null) {
                            // The bonus price is shown as a positive amount in the store locale,
                            // so a price of -2.50 displays as 2.50.
                            intent.putExtra("name", UIUtils.getPriceString(Math.abs(bonus.getPrice()), store.locale));
                            if (menuItem.description != null) {
                                intent.putExtra("description", menuItem.description);
                            }
                            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_BONUS);
                        }
                    } else {
                        onSubmitOrderFinished();
                    }
                },
                (error) -> {
                    hideLoading();
                    checkoutSection.setClickable(true);
                    UIUtils.showToastError(ShoppingCartActivity.this, error, R.string.error_submit_order);
                }
        );
    }

    /**
     * Only order-ahead orders get the saved confirmation; for other types the cart simply stays
     * open with its redrawn contents.
     */
    private void onSubmitOrderFinished() {
        if (order.getOrderType() == OrderREST.ORDER_TYPE.ORDER_AHEAD) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.order_saved)
                    .setMessage(R.string.order_ahead_confirmation)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                    .show();
        }
    }

    /**
     * The message depends on two flags, beacon support and order-ahead support, which give four
     * texts; the buttons below follow the same two flags.
     */
    private void handleDineInNoTable() {
        String message;
        if (store.getFeatures().beaconSupported) {
            if (store.getFeatures().isOrderAheadSupported()) {
                message = getString(R.string.shopping_cart_action_dine_in_no_table_beacon_order_ahead_body);
            } else {
                message = getString(R.string.shopping_cart_action_dine_in_no_table_beacon_body);
            }
        } else if (store.getFeatures().isOrderAheadSupported()) {
            message = getString(R.string.shopping_cart_action_dine_in_no_table_qrcode__order_ahead_body);
        } else {
            message = getString(R.string.shopping_cart_action_dine_in_no_table_qrcode_body);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.shopping_cart_action_dine_in_no_table_title)
                .setMessage(message);

        if (store.getFeatures().beaconSupported) {
            // Beacon:
            if (store.getFeatures().isOrderAheadSupported()) {
                // With beacons, order ahead (if supported) is the only way forward from this
                // dialog; otherwise there is just an OK button.
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.order_ahead_action, (dialog, which) -> {
                            dialog.dismiss();
                            handleOrderAhead();
                        });
            } else {
                builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            }
        } else {
            // QR code scan:
            builder.setPositiveButton(R.string.scan, (dialog, which) -> {
                // Go to the QR code scanning page
                dialog.dismiss();
                // A separate request code makes handleScanQR continue into handleSubmit once the
                // scanned table is set.
                Intent intent = new Intent(this, ScanStoreQRCodeActivity.class);
                intent.putExtra("storeId", store.getStoreId());
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE_FOR_ORDER_SUBMIT);
            });

            if (store.getFeatures().isOrderAheadSupported()) {
                // With three buttons, cancel moves to the neutral slot so that order ahead can
                // take the negative slot beside scan.
                builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setNegativeButton(R.string.order_ahead_action, (dialog, which) -> {
                            dialog.dismiss();
                            handleOrderAhead();
                        });
            } else {
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            }
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Takeout details are entered in DeliveryActivity, and its result is passed to
     * handleActivityFinish.
     */
    private void handleTakeout() {
        Intent intent = new Intent(this, DeliveryActivity.class);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_DELIVERY);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void handleUnknownType() {
        // Takeout counts as supported when either delivery or pickup is; if the store supports
        // neither dine-in nor takeout, nothing happens.
        boolean takeoutSupported = store.getFeatures().isDeliverySupported() || store.getFeatures().isPickupSupported();
        boolean dineInSupported = store.getFeatures().isDineInSupported();

        if (dineInSupported && takeoutSupported) {
            // Show which mode the user wants to eat
            Intent intent = new Intent(this, ChooseDiningModeActivity.class);
            // With both modes available, the user picks one; the chooser's result codes are
            // handled under INTENT_REQUEST_CODE_CHOOSE_DINING_MODE.
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE);
        } else if (dineInSupported) {
            // Once the type is set it is no longer null, so the nested handleSubmit cannot return
            // UNKNOWN_ORDER_TYPE and route back here.
            order.setOrderType(OrderREST.ORDER_TYPE.DINE_IN);
            handleSubmit();
        } else if (takeoutSupported) {
            // Pickup is preferred over delivery when only takeout is supported.
            if (store.getFeatures().isPickupSupported()) {
                order.setOrderType(OrderREST.ORDER_TYPE.PICKUP);
            } else {
                order.setOrderType(OrderREST.ORDER_TYPE.DELIVERY);
            }
            handleSubmit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isReceiverRegistered) {
            registerReceiver();
        }
    }

    private void registerReceiver() {
        IntentFilter orderFilter = new IntentFilter();
        orderFilter.addAction("Order_Update_Event");
        orderFilter.addAction("BeaconTableUpdate");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it within the app
        // arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                orderFilter);
        isReceiverRegistered = true;
    }

    @Override
    public void onPause() {
        // The receiver is active only between onResume and onPause; onResume registers it again.
        if (mRegistrationBroadcastReceiver != null && isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
            isReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mRegistrationBroadcastReceiver != null && isReceiverRegistered) {
            unregisterReceiver(mRegistrationBroadcastReceiver);
            isReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * The cart, first of the checkout chain, tells its caller of a finished checkout as it does for
     * the dining mode choice (request 40): RESULT_OK with the data, such as the nearby store picked
     * after paying.
     */
    @Override
    protected void handleActivityFinish(int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_CHECKOUT_FINISHED) {
            onFinish(data);
        } else {
            super.handleActivityFinish(resultCode, data);
        }
    }

    /**
     * Passes the child screen's data through to the caller with RESULT_OK, using the same exit
     * animation as onClose.
     */
    private void onFinish(Intent intent) {
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }

    /**
     * RESULT_CANCELED with no data means the caller should neither show the menu nor treat
     * checkout as finished.
     */
    private void onClose() {
        setResult(RESULT_CANCELED, null);
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onClose();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleOrderAhead() {
        order.setOrderType(OrderREST.ORDER_TYPE.ORDER_AHEAD);
        // Request the delivery address
        if (TextUtils.isEmpty(order.getOrderId())) {
            // An order without an id first goes to the delivery screen; its RESULT_ORDER_AHEAD
            // then leads to a refresh and a submission. An order that already has an id is
            // submitted directly.
            Intent intent = new Intent(this, DeliveryActivity.class);
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_AHEAD_INFO);
        } else {
            doSubmitOrder();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before the switch for every request code, because login, scanning or a mode choice
        // may have changed the order type or table.
        updateTableNo(); // update table number

        switch (requestCode) {
            case AppConstants.INTENT_REQUEST_CODE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // Login may replace the order held by the singleton, so the field is read
                    // again before refreshing and resubmitting.
                    order = SnappySingleton.getOrder();
                    refreshShoppingCart((r) -> handleSubmit());
                }
                return;
            case AppConstants.INTENT_REQUEST_CODE_DELIVERY:
            case AppConstants.INTENT_REQUEST_CODE_PAY_ORDER:
                handleActivityFinish(resultCode, data);
                return;
            case AppConstants.INTENT_REQUEST_CODE_ORDER_AHEAD_INFO:
                // The submission waits for the refresh so that it uses the server view; any other
                // result goes to handleActivityFinish, for example a finished checkout.
                if (resultCode == DeliveryActivity.RESULT_ORDER_AHEAD) {
                    refreshShoppingCart((r) -> {
                        doSubmitOrder();
                    });
                } else {
                    handleActivityFinish(resultCode, data);
                }
                return;
            case AppConstants.INTENT_REQUEST_CODE_COUPON_CONFIGURATION:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The edited coupon item replaces the coupon's item in place, and the refresh
                    // redraws the coupon row.
                    OrderItem orderItem = data.getParcelableExtra("orderItem");
                    OrderCouponItem coupon = order.getCoupon();
                    if (coupon != null) {
                        coupon.orderItem = orderItem;
                        refreshShoppingCart(null);
                    }
                }
                // Also runs after a successful edit, so RESULT_OK here is handled by the base
                // activity as well.
                handleActivityFinish(resultCode, data);
                return;
            case AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    OrderItem orderItem = data.getParcelableExtra("orderItem");
                    SubOrder subOrder = order.getActiveSubOrder();
                    if (orderItem != null && subOrder != null) {
                        // The loop determines the index to replace the item at.
                        for (int i = 0; i < subOrder.orderItemList.size(); i++) {
                            // Items are matched by uuid, and the loop does not stop at the first
                            // match, so every entry with the same uuid is replaced.
                            if (orderItem.getUuid().equals(subOrder.orderItemList.get(i).getUuid())) {
                                subOrder.getOrderItems().set(i, orderItem);
                            }
                        }
                        refreshShoppingCart(null);
                    }
                }
                return;
            case AppConstants.INTENT_REQUEST_CODE_ORDER_BONUS:
                onSubmitOrderFinished();
                return;
            case AppConstants.INTENT_REQUEST_CODE_CHOOSE_DINING_MODE:
                // RESULT_CLOSE_CART from the chooser also closes the cart. Dine-in goes through
                // handleSubmit after a refresh, order ahead submits directly after a refresh, and
                // any other code leaves the cart open.
                if (resultCode == RESULT_CLOSE_CART) {
                    onClose();
                } else {
                    if (resultCode == RESULT_CHECKOUT_FINISHED) {
                        onFinish(data);
                    } else if (resultCode == ChooseDiningModeActivity.RESULT_DINE_IN) {
                        refreshShoppingCart((r) -> {
                            handleSubmit();
                        });
                    } else if (resultCode == ChooseDiningModeActivity.RESULT_ORDER_AHEAD) {
                        refreshShoppingCart((r) -> {
                            doSubmitOrder();
                        });
                    }
                }
                return;
            case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE_FOR_ORDER_SUBMIT:
                handleScanQR(resultCode, data, true);
                return;
            case AppConstants.INTENT_REQUEST_CODE_SCAN_STORE_QRCODE:
                handleScanQR(resultCode, data, false);
                return;
            case AppConstants.INTENT_REQUEST_TABLE_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    // The table id arrives as a string and is parsed as an integer before the
                    // table is set manually.
                    String tableId = data.getStringExtra("tableId");
                    order.setTableNumberManually(Integer.valueOf(tableId));
                    refreshShoppingCart(null);
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    /**
     * NEW sub-orders fill the editable list and every other status fills the past list. The past
     * group is expanded only when there are no new items; for example, after a submission leaves
     * nothing new, the past orders open, otherwise they stay collapsed.
     */
    private void updateOrder(@Nullable OrderREST order) {
        List<OrderItem> pastItemList = new ArrayList<>();
        List<OrderItem> newItemList = new ArrayList<>();
        OrderCouponItem coupon = null;
        if (order != null) {
            coupon = order.getCoupon();
            for (SubOrder subOrder : order.getSubOrderList()) {
                if (subOrder.orderStatus == SubOrder.SUBORDER_STATUS.NEW) {
                    newItemList.addAll(subOrder.getOrderItems());
                } else {
                    pastItemList.addAll(subOrder.getOrderItems());
                }
            }
        }

        if (pastItemList.isEmpty()) {
            pastItemContainer.setVisibility(View.GONE);
        } else {
            pastItemContainer.setVisibility(View.VISIBLE);
            pastItemAdapter.setData(pastItemList);
            if (newItemList.isEmpty()) {
                pastItemContainer.expandGroup(0);
            }
        }

        if (newItemList.isEmpty()) {
            newItemContainer.setVisibility(View.GONE);
        } else {
            newItemContainer.setVisibility(View.VISIBLE);
            newItemAdapter.setData(newItemList);
        }

        if (coupon != null) {
            couponContainer.setVisibility(View.VISIBLE);
            couponView.setData(coupon);
            if (coupon.orderItem != null) {
                editCoupon.setVisibility(View.VISIBLE);
            } else {
                editCoupon.setVisibility(View.GONE);
            }
        } else {
            couponContainer.setVisibility(View.GONE);
        }

        if (order != null) {
            // The subtotal is formatted in the activity locale; with no order the label is
            // cleared.
            subTotal.setText(UIUtils.getPriceString(order.subTotal, locale));
        } else {
            subTotal.setText(null);
        }
    }

    /**
     * The checks run in order, and the first match wins: store open, item count, order type,
     * takeout, table, then sub-orders. A closed store with items gives CLOSED, and a dine-in order
     * without a table gives DINE_IN_NO_TABLE whatever its sub-orders hold.
     */
    private SHOPPING_CART_STATUS getCheckoutStatus() {
        if (!store.isOpen()) {
            return SHOPPING_CART_STATUS.CLOSED;
        }
        if (order.getItemCount() == 0) {
            return SHOPPING_CART_STATUS.EMPTY;
        }
        if (order.getOrderType() == null) {
            return SHOPPING_CART_STATUS.UNKNOWN_ORDER_TYPE;
        }
        if (order.isTakeout()) {
            return SHOPPING_CART_STATUS.TAKEOUT;
        }
        if (order.getTableNo() < 0) {
            return SHOPPING_CART_STATUS.DINE_IN_NO_TABLE;
        }
        List<SubOrder> subOrders = order.getSubOrderList();
        if (Utils.isEmpty(subOrders)) {
            return SHOPPING_CART_STATUS.EMPTY;
        }

        boolean checkedOut = true;
        // In single-order mode, an active sub-order with items goes straight to payment and skips
        // the submit step; without one the cart counts as empty.
        if (store.settings.orderSettings.dineInSingleOrder) {
            SubOrder subOrder = order.getActiveSubOrder();
            if (subOrder != null && subOrder.getOrderItems().size() > 0) {
                return SHOPPING_CART_STATUS.DINE_IN_CHECK_OUT;
            } else {
                return SHOPPING_CART_STATUS.EMPTY;
            }
        }

        // A sub-order with items that is neither accepted nor cancelled is still awaiting the
        // store, while empty sub-orders are ignored. For example, ACCEPTED with 3 items plus NEW
        // with 0 items leaves checkedOut true.
        for (SubOrder subOrder : subOrders) {
            if (subOrder.getOrderStatus() != SubOrder.SUBORDER_STATUS.ACCEPTED
                    && subOrder.getOrderStatus() != SubOrder.SUBORDER_STATUS.CANCELLED
                    && subOrder.getOrderItems().size() > 0) {
                checkedOut = false;
                break;
            }
        }

        // Unsent items in the active sub-order take priority, so the user submits them before
        // checking out.
        SubOrder activeOrder = order.getActiveSubOrder();

        if (activeOrder != null) {
            if (activeOrder.getOrderItems().size() > 0) {
                return SHOPPING_CART_STATUS.DINE_IN_SUBMIT;
            } else if (checkedOut) {
                return SHOPPING_CART_STATUS.DINE_IN_CHECK_OUT;
            } else {
                return SHOPPING_CART_STATUS.DINE_IN_WAITING_CONFIRM;
            }
        }
        if (checkedOut) {
            return SHOPPING_CART_STATUS.DINE_IN_CHECK_OUT;
        } else {
            return SHOPPING_CART_STATUS.DINE_IN_WAITING_CONFIRM;
        }
    }

    private void updateCheckoutText() {
        SHOPPING_CART_STATUS status = getCheckoutStatus();
        String text;

        // DINE_IN_NO_TABLE shares the "submit" label because tapping it opens the table dialog;
        // EMPTY falls to the default label.
        switch (status) {
            case DINE_IN_NO_TABLE:
            case DINE_IN_SUBMIT:
                text = getString(R.string.submit);
                break;
            case DINE_IN_CHECK_OUT:
                text = getString(R.string.check_out);
                break;
            case TAKEOUT:
                text = getString(R.string.shopping_cart_action_take_out);
                break;
            case UNKNOWN_ORDER_TYPE:
                text = getString(R.string.shopping_cart_action_order);
                break;
            case DINE_IN_WAITING_CONFIRM:
                text = getString(R.string.waiting_confirm);
                break;
            case CLOSED:
                text = getString(R.string.store_closed);
                break;
            default:
                text = getString(R.string.nothing_to_submit);
                break;
        }

        checkout.setText(text);
    }

    @SuppressLint("SetTextI18n")
    private void updateTableNo() {
        // Delivery and pickup show the mode; any other type, including none, shows the table.
        if (order.getOrderType() == OrderREST.ORDER_TYPE.DELIVERY) {
            table.setText(getResources().getString(R.string.delivery));
        } else if (order.getOrderType() == OrderREST.ORDER_TYPE.PICKUP) {
            table.setText(getResources().getString(R.string.pick_up));
        } else {
            // A negative table number means no table is set. Otherwise the number is converted to
            // the store's display id and used as the format argument of R.string.table.
            if (order.getTableNo() < 0) {
                table.setText(getString(R.string.dine_in_not_seated));
            } else {
                // Translate correct table #
                table.setText(getResources().getString(R.string.table, store.findTableDisplayId(Integer.toString(order.getTableNo()))));
            }
        }
        // The label always follows, because whether a table is set changes the checkout status.
        updateCheckoutText();
    }

    /**
     * Calls one of three outcome callbacks: success, error or expiry. Success and expiry redraw
     * from the local order, while an error leaves the lists as they are. The callback gets the
     * response on success and null otherwise, so continuations such as the post-login handleSubmit
     * run even after a failure.
     */
    private void refreshShoppingCart(@Nullable AsyncTaskCallback<OrderREST> callback) {
        showLoading();
        order.getShoppingCartView(this,
                (rest) -> {
                    hideLoading();
                    String orderId = (rest == null) ? null : rest.getOrderId();
                    if (!Utils.isEmpty(orderId)) {
                        title.setText(String.format(getString(R.string.shopping_cart_title_existing_order), orderId));
                    }
                    updateOrder(order);
                    updateCheckoutText();
                    if (callback != null) {
                        callback.onCallback(rest);
                    }
                },
                (error) -> {
                    hideLoading();
                    UIUtils.showToastError(ShoppingCartActivity.this, error, R.string.error_get_shopping_cart);
                    updateCheckoutText();
                    if (callback != null) {
                        callback.onCallback(null);
                    }
                },
                (expired) -> {
                    hideLoading();
                    Toast.makeText(this, R.string.error_expired_order, Toast.LENGTH_SHORT).show();
                    updateOrder(order);
                    updateCheckoutText();
                    if (callback != null) {
                        callback.onCallback(null);
                    }
                }
        );
    }

    /**
     * Expects "qrCodeUrl" to have exactly two slash-separated parts, the second being the table
     * number; "x/12" gives table 12, while "x/y/12" or a non-numeric second part shows the error
     * toast.
     */
    private void handleScanQR(int resultCode, Intent data, boolean handleSubmit) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        String qrcode = data.getStringExtra("qrCodeUrl");
        String[] segments = qrcode.split("/");
        if (segments.length == 2) {
            try {
                int tableNo = Integer.valueOf(segments[1]);
                order.setTableNumberManually(tableNo);
                updateTableNo();
                // Only a scan started from the no-table dialog goes on to handleSubmit after the
                // refresh.
                refreshShoppingCart(!handleSubmit ? null : (r) -> {
                    handleSubmit();
                });
                return;
            } catch (NumberFormatException e) {
                // Not a table number; fall through to the error toast
            }
        }
        Toast.makeText(this, R.string.error_store_qrcode, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back uses onClose so it returns the same result and exit animation as the exit icon.
        onClose();
    }

    /**
     * Computed by getCheckoutStatus; handleSubmit picks the action from it and updateCheckoutText
     * picks the checkout label.
     */
    private enum SHOPPING_CART_STATUS {
        EMPTY,
        DINE_IN_NO_TABLE,
        DINE_IN_SUBMIT,
        DINE_IN_WAITING_CONFIRM,
        DINE_IN_CHECK_OUT,
        CLOSED,
        TAKEOUT,
        UNKNOWN_ORDER_TYPE
    }

    /**
     * Shows one group whose children are all past items; ids are plain positions and are not
     * stable.
     */
    private class ShoppingCartExpandableListAdapter extends BaseExpandableListAdapter {
        List<OrderItem> data = new ArrayList<>();

        ShoppingCartExpandableListAdapter() {
        }

        /**
         * Copies the items into its own list, so later changes to the caller's list are not seen
         * until setData is called again.
         */
        void setData(@NonNull List<OrderItem> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return data.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            OrderItem item = data.get(childPosition);
            // A new view is built for every child instead of reusing convertView.
            OrderItemView view = new OrderItemView(ShoppingCartActivity.this);
            view.setData(item, null, locale, false);
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return data.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return data;
        }

        @Override
        public int getGroupCount() {
            // Always exactly one group, the past-orders header; expandGroup(0) in updateOrder
            // relies on this.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.shopping_cart_order_header, parent, false);
            }
            TextView title = convertView.findViewById(R.id.shopping_cart_order_header);
            View indicator = convertView.findViewById(R.id.shopping_cart_order_header_indicator);
            // The header indicator always uses the accepted color, whatever the statuses of the
            // past sub-orders.
            indicator.setBackgroundColor(ContextCompat.getColor(ShoppingCartActivity.this, R.color.acceptedColor));
            title.setText(R.string.past_orders);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}

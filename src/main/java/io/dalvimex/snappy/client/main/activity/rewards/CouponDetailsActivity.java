/*
 * Shows one coupon, received as a parcelable intent extra, in a detail CouponView and offers two
 * actions: adding it to the current order, or showing a redeem QR code. The current store and
 * order held by SnappySingleton decide whether the add button and the cart icon appear. Adding may
 * detour through store selection, which reloads the store and retries the add, or through item
 * configuration, whose result is wrapped in an OrderCouponItem. Both detours return through
 * onActivityResult. The cart badge is refreshed in onCreate and again in onResume.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SelectStoreActivity;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

/**
 * Activity view for a coupon in a store.  Coupon details are displayed in a CouponView.  User can either add
 * the coupon to the cart, or present the coupon code to the cashier to scan at the store.
 */
public class CouponDetailsActivity extends SnappyActivity {
    /**
     * Extra keys that getCreateIntent uses to pack the coupon and customer id, and that the
     * activity reads back wherever it needs them.
     */
    private static final String INTENT_COUPON = "coupon";
    private static final String INTENT_CUSTOMER_ID = "customerId";

    /**
     * Set when a menu screen opened this activity. When the cart then asks for the menu, the
     * activity simply finishes instead of opening a menu itself.
     */
    private static final String INTENT_FROM_MENU = "fromMenu";

    /**
     * Cart views in the custom action bar; they stay null when there is no action bar.
     */
    View cartIcon;
    TextView shoppingCartBadge;

    /**
     * Builds the launch intent with the three extras this activity reads: the coupon, the customer
     * id and whether the caller is a menu screen.
     */
    public static Intent getCreateIntent(@NonNull Activity activity, @NonNull StoreCouponREST coupon, @NonNull String customerId, boolean fromMenu) {
        Intent intent = new Intent(activity, CouponDetailsActivity.class);
        intent.putExtra(INTENT_COUPON, coupon);
        intent.putExtra(INTENT_CUSTOMER_ID, customerId);
        intent.putExtra(INTENT_FROM_MENU, fromMenu);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_details);

        View addToCartButton = findViewById(R.id.add_to_cart);
        View scanAtStoreButton = findViewById(R.id.scan_at_store);
        CouponView couponView = findViewById(R.id.coupon_item);
        // Detail mode makes the description visible and lifts the name's line limit.
        couponView.showDetails(true);

        StoreCouponREST couponREST = getIntent().getParcelableExtra(INTENT_COUPON);
        couponView.setData(couponREST);

        // The add button is shown for a current store that supports ordering. With no current
        // store it is shown only in a white-labelled app.
        StoreREST storeREST = SnappySingleton.getStore();
        if (storeREST != null) {
            if (storeREST.getFeatures().isOrderingSupported()) {
                addToCartButton.setVisibility(View.VISIBLE);
            } else {
                addToCartButton.setVisibility(View.GONE);
            }
        } else if (Utils.isWhiteLabeledApp(this)) {
            addToCartButton.setVisibility(View.VISIBLE);
        } else {
            addToCartButton.setVisibility(View.GONE);
        }

        addToCartButton.setOnClickListener((v) -> onAddToCart());
        scanAtStoreButton.setOnClickListener((v) -> scanAtStore());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            // Using DISPLAY_SHOW_CUSTOM alone hides the default title and home icon, so the custom
            // layout has to supply back navigation and the cart.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_coupon_detail_activity);

            View actionBarCustomView = actionBar.getCustomView();
            View backButton = actionBarCustomView.findViewById(R.id.action_bar_back);
            // Back from the action bar takes the same path and exit animation as the system back
            // key.
            backButton.setOnClickListener((v) -> onFinish());

            cartIcon = actionBarCustomView.findViewById(R.id.cart_icon);
            // The cart icon stays hidden while no order exists; updateShoppingCartBadge shows it
            // once an order appears.
            cartIcon.setVisibility(SnappySingleton.getOrder() == null ? View.GONE : View.VISIBLE);
            cartIcon.setOnClickListener((v) -> onCart());
            shoppingCartBadge = actionBarCustomView.findViewById(R.id.cart_badge);
        }

        // Runs after the action bar is set up, because it writes into the badge view found there.
        updateShoppingCartBadge();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    public void onCart() {
        ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
    }

    private void onFinish() {
        finish();
        // Sliding out to the right reverses the slide-in-from-right used when screens are opened
        // from here.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Writes the current order's item count on the badge and bounces the badge when the count
     * differs from the text already shown. Without an order it returns and changes nothing.
     * Example: the badge reads "2" and the order now holds 3 items, so the text becomes "3" and
     * the badge bounces. A count of 0 hides the badge without any bounce.
     */
    @SuppressLint("SetTextI18n")
    private void updateShoppingCartBadge() {
        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        if (cartIcon != null) {
            cartIcon.setVisibility(View.VISIBLE);
        }

        int orderItemCount = order.getItemCount();
        if (orderItemCount == 0) {
            shoppingCartBadge.setVisibility(View.GONE);
        } else {
            if (shoppingCartBadge.getVisibility() == View.GONE) {
                shoppingCartBadge.setVisibility(View.VISIBLE);
            }

            // The previous count is read back from the label itself; empty or unparsable text
            // counts as zero.
            String currentListSize = shoppingCartBadge.getText().toString();
            int currentSize = 0;
            if (!TextUtils.isEmpty(currentListSize)) {
                try {
                    currentSize = Integer.parseInt(currentListSize);
                } catch (NumberFormatException ignored) {
                }
            }
            shoppingCartBadge.setText(Integer.toString(orderItemCount));
            if (currentSize != orderItemCount) {
                UIUtils.bounceView(shoppingCartBadge, null);
            }
        }
    }

    /**
     * Adds this coupon to the current order if the current store matches the coupon's store or group.
     * Otherwise the user is sent to select a store first.
     */
    private void onAddToCart() {
        StoreREST storeREST = SnappySingleton.getStore();
        OrderREST orderREST = SnappySingleton.getOrder();
        StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);

        // Store selection is needed when there is no current store or order, or when the coupon's
        // storeId differs from the current store and its groupId does not match the store's group
        // either. A coupon from another store is therefore still accepted when the two share a
        // group id.
        if (storeREST == null || orderREST == null || (!storeREST.getStoreId().equals(coupon.storeId)
                && !Utils.isEqual(storeREST.groupId, coupon.groupId))) {
            // Without a store or order, or when the coupon belongs to another store, the user selects a store.
            Intent intent = SelectStoreActivity.getCreateIntent(this);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            // The request code routes the chosen store to onActivityResult, which loads it and
            // calls onAddToCart again.
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SELECT_STORE);
            return;
        }

        // OrderUtils reports the outcome through this callback: an item added straight away opens
        // the cart, an item that needs configuration opens the configurator, and an error shows as
        // a toast.
        OrderUtils.addCouponToOrder(this, storeREST, orderREST, coupon, new OrderUtils.AddOrderItemCallback() {
            @Override
            public void onItemAdded(boolean showMenu) {
                ShoppingCartActivity.showShoppingCart(CouponDetailsActivity.this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
            }

            @Override
            public void onItemNeedsConfiguration() {
                // Without a menu item there is nothing to configure, so the tap ends with no
                // feedback.
                if (coupon.menuItem == null) {
                    return;
                }
                // A fresh OrderItem is built from the coupon's menu item. The configurator's
                // result comes back under INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION.
                OrderItem orderItem = new OrderItem(coupon.menuItem, 0, storeREST, CouponDetailsActivity.this);
                Intent intent = OrderItemConfigurationActivity.getCreateIntent(CouponDetailsActivity.this, orderItem, false, coupon.menuItem, false);
                startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(CouponDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void scanAtStore() {
        StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);
        String customerId = getIntent().getStringExtra(INTENT_CUSTOMER_ID);
        // The QR code carries the coupon's redeem URL for this customer id, for the cashier to
        // scan.
        String url = coupon.getRedeemURL(customerId);
        Intent intent = PresentQRCodeDialog.getCreateIntent(this, getString(R.string.scan_coupon_title), null, url);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the cart or the configurator may have changed the order, so the badge is
        // refreshed here.
        updateShoppingCartBadge();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART) {
            // Only a cart closed with showMenu set to true leads on: either back to the menu
            // screen that opened this activity, or to the current store's menu.
            if (resultCode == ShoppingCartBaseActivity.RESULT_CLOSE_CART && data != null && data.getBooleanExtra("showMenu", false)) {
                if (getIntent().getBooleanExtra(INTENT_FROM_MENU, false)) {
                    finish();
                } else {
                    onMenu();
                }
            }

        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_SELECT_STORE) {
            if (resultCode == RESULT_OK && data != null) {
                String storeId = data.getStringExtra("selectedStoreId");
                showLoading();
                // Store loading is asynchronous. The destroyed check drops the result if the
                // activity has gone in the meantime.
                Utils.loadStoreAndMenusAndChangeContext(this, storeId, isSuccessful -> {
                    if (isDestroyed()) {
                        return;
                    }

                    hideLoading();
                    if (isSuccessful == Boolean.TRUE) {
                        // The retry now finds the selected store current. If the coupon still
                        // belongs to a different store and group, or there is no order, store
                        // selection opens again.
                        onAddToCart();
                    }
                });
            }

        } else if (requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION) {
            // Result of attempting to configure an item and add it to the order.
            if (resultCode == RESULT_OK && data != null) {
                // The coupon is attached only when an order, the configured item, the coupon and a
                // current store are all present; if any is missing the flow ends with no feedback.
                OrderREST orderREST = SnappySingleton.getOrder();
                if (orderREST == null) {
                    return;
                }

                OrderItem orderItem = data.getParcelableExtra("orderItem");
                if (orderItem == null) {
                    return;
                }

                StoreCouponREST coupon = getIntent().getParcelableExtra(INTENT_COUPON);
                StoreREST storeREST = SnappySingleton.getStore();

                // Both the coupon and the current store are required.
                if (coupon == null || storeREST == null) {
                    return;
                }

                // The configured item is carried inside the coupon entry rather than added to the
                // order as an item of its own.
                OrderCouponItem couponItem = new OrderCouponItem(coupon);
                couponItem.orderItem = orderItem;
                orderREST.addCoupon(couponItem);
                // The coupon is also recorded as the singleton's current coupon before the cart
                // opens.
                SnappySingleton.getInstance().currentCoupon = coupon;
                ShoppingCartActivity.showShoppingCart(this, AppConstants.INTENT_REQUEST_CODE_SHOPPING_CART, true);
            }
        } else {
            // Any other request code goes to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Displays the menu selection activity or show the menu activity for a store with only one menu.
     */
    private void onMenu() {
        // Nothing happens with no current store or with no menus. Example: a store with one menu
        // opens StoreMenuActivity with that menu's code as menuId; a store with three menus opens
        // MenuSelectionActivity with only the store id.
        StoreREST storeREST = SnappySingleton.getStore();
        if (storeREST != null) {
            MenuReference[] menus = storeREST.getMenus();
            if (menus != null && menus.length == 1) {
                Intent intent = new Intent(this, StoreMenuActivity.class);
                intent.putExtra("storeId", storeREST.getStoreId());
                intent.putExtra("menuId", menus[0].code);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

            } else if (menus != null && menus.length > 1) {
                Intent intent = new Intent(this, MenuSelectionActivity.class);
                intent.putExtra("storeId", storeREST.getStoreId());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }
    }
}

/*
 * Shows one menu item picked by its code: image, name, a price that depends on membership, and a
 * counter bound to how many of it sit in the order's new sub-order. Add asks order.canAdd, then
 * hands off to OrderUtils, which adds the item or asks for configuration. In that case the
 * configuration screen opens and onActivityResult adds the returned item. Remove either opens
 * DeleteOrderItemActivity so the user picks which configured copies go, or deletes the last copy.
 * After each change the counter is set again from getCountOfItemInNew. onOffsetChanged fades the
 * top bar's colors as the app bar collapses.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.SharingView;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

public class StoreMenuDetailActivity extends AppCompatActivity implements
        AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    public static final String INTENT_MENU_ITEM_ID = "menuItemId";
    View fakeBar;
    TextView itemName;
    AddRemoveItemView addRemoveItemView;
    TextView shareBtn;
    MenuItem menuItem;
    /**
     * Tracks which color scheme the bar shows, so each animation runs only when the scroll crosses
     * the threshold, not on every offset change.
     */
    private boolean isCollapsed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_menu_detail_activity);

        fakeBar = findViewById(R.id.menu_detail_fake_bar);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);

        // Taps on the root, the content and the image all go to onClick, which closes the screen.
        findViewById(R.id.menu_detail_root).setOnClickListener(this);

        shareBtn = findViewById(R.id.menu_detail_share);
        shareBtn.setClickable(true);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoreREST store = SnappySingleton.getStore();
                if (store == null)
                    return;

                // The link is SHARE_URL followed by a slash and the store id, and the title is
                // filled in with the store name.
                String url = AppConstants.SHARE_URL + "/" + store.getStoreId();
                String title = StoreMenuDetailActivity.this.getString(R.string.share_restaurant_title, store.getName());
                String description = StoreMenuDetailActivity.this.getString(R.string.share_restaurant_description);
                String imageUrl = store.getLogoUrl() == null ? null : store.getLogoUrl();
                SharingView.ShareObject shareObject = new SharingView.ShareObject(url, title, description, imageUrl);
                SharingView.showSharingView(StoreMenuDetailActivity.this, shareObject);
            }
        });

        itemName = findViewById(R.id.menu_detail_name);
        String menuItemId = getIntent().getStringExtra(INTENT_MENU_ITEM_ID);
        // A missing id, store, menu item or order stops setup here. The share button and root
        // click still work, but no item data or counter listener is set.
        if (menuItemId == null) {
            return;
        }

        final StoreREST store = SnappySingleton.getStore();
        if (store == null) {
            return;
        }

        menuItem = store.getItemByCode(menuItemId);
        if (menuItem == null) {
            return;
        }

        final OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        ImageView imageView = findViewById(R.id.menu_detail_image);
        imageView.setOnClickListener(this);
        ImageLoader.loadImage(this, imageView, menuItem.getImageURL(), 0);

        TextView price = findViewById(R.id.menu_detail_price);
        // Utils.isMember chooses which price of the item is shown; the first argument to the
        // formatter is null.
        price.setText(UIUtils.getFormattedPriceString(null, menuItem.getPrice(Utils.isMember(this))));

        addRemoveItemView = findViewById(R.id.menu_detail_add_remove);
        // The counter starts from the copies of this code already in the new sub-order. With
        // hide-on-zero set, the view is asked to hide itself at zero.
        int qty = order.getCountOfItemInNew(menuItem.code);
        addRemoveItemView.setCount(qty);
        addRemoveItemView.setHideOnZero(true);
        itemName.setText(menuItem.name);

        findViewById(R.id.menu_detail_content).setOnClickListener(this);

        addRemoveItemView.setAddRemoveListener(new AddRemoveItemView.AddRemoveItemListener() {
            @Override
            public void onAdd(@NonNull AddRemoveItemView view) {
                try {
                    // canAdd signals refusal by throwing; its message is shown as a toast and
                    // nothing is added.
                    order.canAdd(StoreMenuDetailActivity.this, menuItem);
                } catch (Exception e) {
                    Toast.makeText(StoreMenuDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                OrderUtils.addMenuItemToOrder(StoreMenuDetailActivity.this, store, order, menuItem, new OrderUtils.AddOrderItemCallback() {
                    @Override
                    public void onItemAdded(boolean isNew) {
                        // The counter is read back from the order, not incremented, so it matches
                        // the order whether or not a new line was created.
                        addRemoveItemView.setCount(order.getCountOfItemInNew(menuItem.code));
                    }

                    @Override
                    public void onItemNeedsConfiguration() {
                        // A fresh OrderItem is built for the configuration screen; the configured
                        // item it returns is added in onActivityResult.
                        OrderItem orderItem = new OrderItem(menuItem, 0);
                        Intent intent = OrderItemConfigurationActivity.getCreateIntent(StoreMenuDetailActivity.this,
                                orderItem, false, null, true);
                        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(StoreMenuDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onRemove(@NonNull AddRemoveItemView view) {
                // check if item needs configuration
                if (OrderUtils.itemNeedConfiguration(store, menuItem)
                        && order.hasMultipleItemsInNewSubOrder(menuItem)) {
                    // When the item has configurable options and several copies sit in the new
                    // sub-order, the user chooses which copies to drop in DeleteOrderItemActivity.
                    Intent intent = new Intent(StoreMenuDetailActivity.this, DeleteOrderItemActivity.class);
                    intent.putExtra(DeleteOrderItemActivity.INTENT_MENU_ITEM_CODE, menuItem.code);
                    startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM);
                } else {
                    // The counter is refreshed only when deleteLastItem reports that it removed
                    // something.
                    boolean result = order.deleteLastItem(menuItem);
                    if (result) {
                        addRemoveItemView.setCount(order.getCountOfItemInNew(menuItem.code));
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The delete picker (44) has already removed the chosen copies; the count is refreshed.
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_DELETE_ORDER_ITEM && resultCode == RESULT_OK && SnappySingleton.getOrder() != null) {
            addRemoveItemView.setCount(SnappySingleton.getOrder().getCountOfItemInNew(menuItem.code));
            return;
        }
        // Otherwise only the configuration result (26) is handled here; every other request code
        // goes to super.
        if (requestCode != AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION) {
            // Request codes not handled here are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // A cancelled configuration or one with no data changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        OrderREST order = SnappySingleton.getOrder();
        if (order == null) {
            return;
        }

        // The configured item comes back as the parcelable extra "orderItem". The count is
        // refreshed even when that extra is missing.
        OrderItem orderItem = data.getParcelableExtra("orderItem");
        if (orderItem != null) {
            order.addOrderItem(orderItem);
        }
        addRemoveItemView.setCount(order.getCountOfItemInNew(menuItem.code));
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        // The offset is zero when fully expanded and falls to minus the scroll range when
        // collapsed. Example: with a range of 400 px, an offset of -360 gives a ratio of 0.9 and
        // counts as collapsed. With a zero range, float division at offset 0 gives NaN, which
        // fails the test and counts as expanded.
        float ratio = (float) Math.abs(i) / totalScrollRange;
        if (ratio >= 0.9) {
            if (!isCollapsed) {
                // The bar fades from transparent to the theme primary color over 300 ms.
                ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(fakeBar, "backgroundColor", new ArgbEvaluator(),
                        ContextCompat.getColor(this, android.R.color.transparent),
                        ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary));
                backgroundColorAnimator.setDuration(300);
                backgroundColorAnimator.start();
                // textColor is animated as an int, so the ArgbEvaluator is set to blend each color
                // channel from black to white rather than counting through raw int values.
                ObjectAnimator titleColorAnimator = ObjectAnimator.ofInt(itemName, "textColor",
                        ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.white));
                titleColorAnimator.setEvaluator(new ArgbEvaluator());
                titleColorAnimator.setDuration(300);
                titleColorAnimator.start();

                ObjectAnimator shareColorAnimator = ObjectAnimator.ofInt(shareBtn, "textColor",
                        ContextCompat.getColor(this, R.color.black), ContextCompat.getColor(this, R.color.white));
                shareColorAnimator.setEvaluator(new ArgbEvaluator());
                shareColorAnimator.setDuration(300);
                shareColorAnimator.start();
                isCollapsed = true;
            }
        } else {
            // Below 0.9, the same three animations run in reverse, but only if the collapsed
            // colors are showing.
            if (isCollapsed) {
                ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(fakeBar, "backgroundColor", new ArgbEvaluator(),
                        ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary),
                        ContextCompat.getColor(this, android.R.color.transparent));
                backgroundColorAnimator.setDuration(300);
                backgroundColorAnimator.start();
                ObjectAnimator titleColorAnimator = ObjectAnimator.ofInt(itemName, "textColor",
                        ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.black));
                titleColorAnimator.setEvaluator(new ArgbEvaluator());
                titleColorAnimator.setDuration(300);
                titleColorAnimator.start();

                ObjectAnimator shareColorAnimator = ObjectAnimator.ofInt(shareBtn, "textColor",
                        ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.black));
                shareColorAnimator.setEvaluator(new ArgbEvaluator());
                shareColorAnimator.setDuration(300);
                shareColorAnimator.start();
                isCollapsed = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every view registered with this listener simply closes the screen.
        finish();
    }
}

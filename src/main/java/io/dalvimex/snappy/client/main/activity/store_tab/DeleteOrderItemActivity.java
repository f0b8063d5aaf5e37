/*
 * Lets the user lower the quantities of order items that share one menu item code, then writes the
 * changes into the order when the user confirms. onCreate reads the shared order and store from
 * SnappySingleton and builds one card for each item in the active sub-order whose code matches the
 * intent extra. Each card's counter edits qtyMap, not the order. The confirm listener then walks
 * qtyMap: a count of zero deletes the item, any other count becomes its quantity. It then returns
 * RESULT_OK so the caller can refresh.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeleteOrderItemActivity extends SnappyActivity {

    public static final String INTENT_MENU_ITEM_CODE = "menuItemCode";

    /**
     * Holds the pending quantity for each matching order item, seeded with its current quantity
     * and changed only by the counters; the order itself is untouched until confirm. Keys are the
     * OrderItem objects, so lookups rely on OrderItem's equals and hashCode.
     */
    private Map<OrderItem, Integer> qtyMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_order_item);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_delete_order_item);
            View actionBarView = actionBar.getCustomView();
            View actionBarExit = actionBarView.findViewById(R.id.action_bar_exit);
            actionBarExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing here sets no result, so any edits held in qtyMap are dropped.
                    DeleteOrderItemActivity.this.finish();
                }
            });
        }

        // TextUtils.equals treats two nulls as equal, so a missing extra matches only items whose
        // code is null.
        String menuItemCode = getIntent().getStringExtra(INTENT_MENU_ITEM_CODE);

        qtyMap = new HashMap<>();
        final OrderREST order = SnappySingleton.getOrder();
        // With no order, store or active sub-order, onCreate returns before the confirm listener
        // or any card exists, leaving an empty list.
        if(order == null) {
            return;
        }
        final StoreREST store = SnappySingleton.getStore();
        if(store == null)
            return;
        final SubOrder activeSubOrder = order.getActiveSubOrder();
        if(activeSubOrder == null) {
            return;
        }
        findViewById(R.id.delete_order_item_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notify the activity who called this
                OrderREST order = SnappySingleton.getOrder();
                // The order is read from SnappySingleton again at click time, so the edits go to
                // whatever order it holds then, not the one captured in onCreate.
                if(order == null) {
                    return;
                }

                SubOrder activeSubOrder = order.getActiveSubOrder();
                if(activeSubOrder == null) {
                    return;
                }

                for(OrderItem orderItem : qtyMap.keySet()) {
                    Integer qty = qtyMap.get(orderItem);
                    // Example: an item at quantity 3 that is removed twice holds 1 and gets
                    // quantity 1; removed three times it holds 0 and leaves the sub-order.
                    if(qty == null || qty.intValue() == 0) {
                        // delete instead of setting as 0
                        activeSubOrder.deleteOrderItem(orderItem);
                    } else {
                        orderItem.setQuantity(qty);
                    }
                }
                // StoreMenuDetailActivity reacts to RESULT_OK by reading the item count from the
                // order again.
                setResult(RESULT_OK);
                finish();
            }
        });

        LinearLayout itemList = findViewById(R.id.delete_order_item_list);

        Locale l = Utils.getLocaleFromString(store.locale);

        for(OrderItem item : activeSubOrder.getOrderItems()) {
            if(TextUtils.equals(item.getCode(), menuItemCode)) {
                qtyMap.put(item, item.getQuantity());
                // Inflating against itemList without attaching lets the card's layout params
                // resolve for that parent; it is added at the end of the loop.
                CardView view = (CardView)getLayoutInflater().inflate(R.layout.view_order_item_qty_card, itemList, false);
                LinearLayout container = view.findViewById(R.id.delete_order_item_container);
                MenuItem menuItem = store.getItemByCode(item.getCode());
                OrderItemView orderItemView = new OrderItemView(DeleteOrderItemActivity.this);
                orderItemView.setData(item, menuItem, l, false);
                container.addView(orderItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                final AddRemoveItemView addRemoveView = view.findViewById(R.id.delete_order_item_add_remove);
                // The counter's maximum and start value are both the item's current quantity.
                addRemoveView.setMaxCount(item.getQuantity());
                addRemoveView.setCount(item.getQuantity());
                // The tag carries the OrderItem, so the listener can find the qtyMap entry for the
                // card it came from.
                addRemoveView.setTag(item);
                addRemoveView.setAddRemoveListener(new AddRemoveItemView.AddRemoveItemListener() {
                    @Override
                    public void onAdd(@NonNull AddRemoveItemView view) {
                        Object tag = view.getTag();
                        if(tag != null) {
                            OrderItem orderItem = (OrderItem)tag;
                            Integer qty = qtyMap.get(orderItem);
                            // A missing entry starts at 1; otherwise the stored count goes up by
                            // one.
                            if(qty != null) {
                                qty++;
                            } else {
                                qty = 1;
                            }
                            qtyMap.put(orderItem, qty);
                            addRemoveView.setCount(qty);
                        }
                    }

                    @Override
                    public void onRemove(@NonNull AddRemoveItemView view) {
                        Object tag = view.getTag();
                        if(tag != null) {
                            OrderItem orderItem = (OrderItem)tag;
                            Integer qty = qtyMap.get(orderItem);
                            // A missing entry becomes 0; otherwise the stored count goes down by
                            // one.
                            if(qty == null) {
                                qty = 0;
                            } else {
                                qty--;
                            }
                            qtyMap.put(orderItem, qty);
                            addRemoveView.setCount(qty);
                        }
                    }
                });
                itemList.addView(view);
            }
        }

    }
}

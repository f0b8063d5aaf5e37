/*
 * Binds a list of order items to swipeable cart cards in a RecyclerView and forwards edit and
 * delete taps to a listener. The adapter keeps its own copy of the items; setData replaces the
 * copy and removeItemAt drops one entry, and both notify the RecyclerView. Each view holder
 * configures its SwipeLayout so a left drag, or a tap on the surface, reveals an edit section with
 * edit and delete icons. Deleting only notifies the listener, which must call removeItemAt or
 * setData for the row to disappear.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.order.OrderItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemAdapter.OrderItemViewHolder> {
    public interface OrderItemAdapterListener {
        void onDelete(@NonNull OrderItem item);
        void onEdit(@NonNull OrderItem item);
    }

    /**
     * Owned by the adapter; setData copies into it, so later changes to the caller's list are not
     * seen until setData is called again.
     */
    List<OrderItem> items = new ArrayList<>();
    @NonNull private Context context;
    @Nullable
    private OrderItemAdapterListener listener;
    @NonNull Locale locale;

    /**
     * The listener and locale given here are passed to every view holder when it is created.
     */
    public OrderItemAdapter(@NonNull Context context, @Nullable OrderItemAdapterListener listener, @NonNull Locale locale) {
        super();

        this.context = context;
        this.listener = listener;
        this.locale = locale;
    }

    public void setData(@Nullable List<OrderItem> items) {
        this.items.clear();
        if(items != null) {
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Out-of-range indexes are ignored, e.g. index 3 in a list of 3 items does nothing; a valid
     * index triggers notifyItemRemoved so the row animates out.
     */
    public void removeItemAt(int index) {
        if(index >= items.size() || index < 0) {
            return;
        }

        items.remove(index);
        notifyItemRemoved(index);
    }

    @NonNull
    @Override
    public OrderItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.shopping_cart_order_item_card, parent, false);
        return new OrderItemViewHolder(view, listener, locale);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderItemViewHolder holder, int position) {
        holder.setData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class OrderItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by setData on each bind, so the click handlers always act on the item currently
         * shown in this recycled holder.
         */
        @Nullable OrderItem item;
        @NonNull Locale locale;
        @Nullable OrderItemAdapterListener listener;

        SwipeLayout itemCard;
        OrderItemView itemContainer;

        OrderItemViewHolder(@NonNull View view, @Nullable OrderItemAdapterListener listener, @NonNull Locale locale) {
            super(view);

            this.locale = locale;
            this.listener = listener;

            itemCard = view.findViewById(R.id.root_view);
            itemContainer = itemCard.findViewById(R.id.shopping_cart_order_item_container);
            // Only the left edge can be dragged open, and it reveals the edit section; right
            // swipes are turned off.
            itemCard.setShowMode(SwipeLayout.ShowMode.LayDown);
            itemCard.setRightSwipeEnabled(false);
            itemCard.addDrag(SwipeLayout.DragEdge.Left, itemCard.findViewById(R.id.shopping_cart_order_edit_section));
            // A tap toggles the swipe: a closed card opens to the left, an open card closes, and a
            // card mid-drag ignores the tap.
            itemCard.findViewById(R.id.order_item_surface_view).setOnClickListener(click -> {
                if(itemCard.getOpenStatus() == SwipeLayout.Status.Close) {
                    itemCard.open(SwipeLayout.DragEdge.Left);
                }
                else if(itemCard.getOpenStatus() == SwipeLayout.Status.Open) {
                    itemCard.close();
                }
            });

            ImageView editBtn = itemCard.findViewById(R.id.shopping_cart_order_edit);
            editBtn.setOnClickListener(click -> {
                if(listener != null) {
                    listener.onEdit(item);
                }
            });

            ImageView deleteBtn = itemCard.findViewById(R.id.shopping_cart_order_delete);
            deleteBtn.setOnClickListener(click -> {
                // Reads the bound item when the tap happens rather than when the listener is
                // built, and does nothing if no item has been bound yet.
                OrderItem item = OrderItemViewHolder.this.item;
                if(item == null) {
                    return;
                }

                if(listener != null) {
                    listener.onDelete(item);
                }
            });
        }

        void setData(@NonNull OrderItem item) {
            this.item = item;
            itemContainer.setData(item, null, locale, false);
        }
    }
}

/*
 * Card roulette adapter for one menu group. getView binds each card's image, name, position, price
 * and quantity in the current order. The refresh, up and detail hooks look up the item at a
 * position and act on it. Subclasses decide what the order is and what adding or opening an item
 * does, through getOrder, onAddMenuItem and onMenuItemDetail. This class keeps only the context
 * and hands the group to the MenuCardAdapter base.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.card_roulette.MenuCardAdapter;

abstract class MenuGroupAdapter extends MenuCardAdapter {

    @NonNull private Context context;
    MenuGroupAdapter(@NonNull Context context, @NonNull StoreMenuGroup menu) {
        super(menu);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A position one step outside the range wraps around so the roulette can loop: with 5
        // items, -1 becomes 4 and 5 becomes 0. Only a single step is corrected.
        if (position < 0) {
            position = getCount() - 1;
        } else if (position >= getCount()) {
            position = 0;
        }

        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.menuitem_card_roulette_card, parent, false);
        }

        MenuItem menuItem = getMenuItem(position);

        // A missing item returns the view unbound, so a recycled view keeps the previous card's
        // content.
        if (menuItem == null) {
            return view;
        }

        View rouletteCardView = view.findViewById(R.id.roulette_card_view);
        // setClipToOutline exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 21) {
            rouletteCardView.setClipToOutline(false);
        }

        // The card view carries its menu item as a tag, so code holding only the view can tell
        // which item it shows.
        rouletteCardView.setTag(menuItem);

        ImageView imageView = view.findViewById(R.id.menu_item_card_image);
        ImageLoader.loadImage(context, imageView, menuItem.getImageURL(), 0);

        TextView menuItemName = view.findViewById(R.id.menu_item_card_name);
        menuItemName.setText(menuItem.name);

        TextView menuItemUseCount = view.findViewById(R.id.menu_item_card_count);
        // Shows a 1-based position over the total, for example "3/5" for position 2 of five items.
        menuItemUseCount.setText((position + 1) + "/" + getCount());

        TextView menuItemCost = view.findViewById(R.id.menu_item_card_price);
        // The price depends on whether Utils.isMember reports the user as a member for this
        // context.
        menuItemCost.setText(UIUtils.getFormattedPriceString(null, menuItem.getPrice(Utils.isMember(context))));


        updateCountLabel(menuItem, view);

        return view;
    }


    @Override
    public void refreshViewAt(int position, @NonNull View view) {
        MenuItem menuItem = getMenuItem(position);
        if (menuItem == null) {
            return;
        }

        updateCountLabel(menuItem, view);
    }

    @SuppressLint("SetTextI18n")
    private void updateCountLabel(@NonNull MenuItem menuItem, @NonNull View convertView) {
        // UPDATE COUNT
        TextView countLabelView = convertView.findViewById(R.id.roulette_card_view_item_count);
        // The count label is optional in the layout. With no order it is left as it was. Otherwise
        // it shows the quantity, for example "2", or is hidden when the quantity is zero.
        if (countLabelView != null) {
            OrderREST order = getOrder();

            if (order != null) {
                int quantity = order.getCountOfItem(menuItem.code);
                if (quantity > 0) {
                    countLabelView.setVisibility(View.VISIBLE);
                    countLabelView.setText(Integer.toString(quantity));

                } else {
                    countLabelView.setVisibility(View.GONE);
                }

            }
        }
    }


    @Override
    public boolean canUp(int position) {
        MenuItem menuItem = getMenuItem(position);
        if (menuItem == null) {
            return false;
        }

        // Adding is refused when there is no order or when canAdd throws; any exception counts as
        // not addable.
        try {
            OrderREST order = getOrder();
            return order != null && order.canAdd(context, menuItem);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onUp(int position, @NonNull View view) {
        MenuItem menuItem = getMenuItem(position);
        if (menuItem == null) {
            return;
        }

        onAddMenuItem(menuItem, view);
    }

    /**
     * Called by onUp once the item at the position is known; the view is the card being acted on.
     */
    protected abstract void onAddMenuItem(@NonNull MenuItem menuItem, @NonNull View view);


    @Override
    public void onMenuItemDetail(int position, @NonNull View view) {
        MenuItem menuItem = getMenuItem(position);
        if (menuItem == null) {
            return;
        }

        onMenuItemDetail(menuItem, view);
    }

    /**
     * Called by the position-based onMenuItemDetail once the item has been resolved.
     */
    protected abstract void onMenuItemDetail(@NonNull MenuItem menuItem, @NonNull View view);

    @Override
    public void greyoutCard(@NonNull View parent, boolean active) {
        ImageView mainImage = parent.findViewById(R.id.menu_item_card_image);

        final float saturation;
        // An inactive card gets saturation 0, which renders its image in grey. An active card
        // clears the filter instead of applying saturation 1, which gives the same colours without
        // a filter.
        if (!active) {
            saturation = 0.0f;
        } else {
            saturation = 1.0f;
        }
        
        if (saturation == 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(saturation);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            mainImage.setColorFilter(filter);
        } else {
            mainImage.setColorFilter(null);
        }
    }

    /**
     * Supplies the current order; null hides nothing already shown but makes canUp false and skips
     * quantity updates.
     */
    @Nullable abstract OrderREST getOrder();
}

/*
 * Feeds menu items from a store menu group into the promotion card roulette. It binds each card's
 * image, name and description, greys out inactive cards, and decides whether a card pushed up may
 * join the current order. Subclasses supply that order through getOrder and perform the addition
 * in onAddMenuItem, which onUp calls for the card's item.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import io.dalvimex.snappy.util.card_roulette.MenuCardAdapter;

/**
 * Card adaptor for home menu card roulette to display menu items for promotion
 */
public abstract class PromotionAdapter extends MenuCardAdapter {

    @NonNull
    private Context context;

    /**
     * The context is kept for inflating card layouts, loading images and checking the order.
     */
    public PromotionAdapter(@NonNull Context context, @NonNull StoreMenuGroup storeMenuGroup) {
        super(storeMenuGroup);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ensure around wrapping
        if( position < 0){
            // Any negative position maps to the last item, and any position at or past getCount()
            // maps to 0. For example, with 5 items, -1 gives 4 and 5 gives 0.
            position = getCount() - 1;
        }
        else if( position >= getCount()){
            position = 0;
        }

        MenuItem itm = getMenuItem(position);

        // A recycled card view is reused; otherwise a new card is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_home_promotion, parent, false);
        }

        if (itm != null) {
            ImageView menuPhoto = convertView.findViewById(R.id.home_promotion_card_image);
            String menuPhotoURL = itm.getImageURL();
            if (menuPhotoURL != null) {
                // The placeholder resource 0 is passed; no load is started when the item has no
                // URL.
                ImageLoader.loadImage(context, menuPhoto, menuPhotoURL, 0);
            }

            TextView menuName = convertView.findViewById(R.id.home_promotion_card_name);
            menuName.setText(itm.name);

            TextView menuDescr = convertView.findViewById(R.id.home_promotion_card_description);
            menuDescr.setText(itm.description);
        }

        return convertView;
    }

    /**
     * Promotion cards need no refresh, so this does nothing.
     */
    @Override
    public void refreshViewAt(int position, @NonNull View cardView) {

    }

    @Override
    public void greyoutCard(@NonNull View cardView, boolean active) {
        ImageView menuPhoto = cardView.findViewById(R.id.home_promotion_card_image);

        if (!active) {
            // greyout
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 turns the photo greyscale; the else branch clears the filter to restore
            // colour.
            cm.setSaturation(0);
            menuPhoto.setColorFilter(new ColorMatrixColorFilter(cm));

        } else {
            menuPhoto.setColorFilter(null);
        }
    }

    /**
     * Returns false for a missing item, a null order or any exception thrown by canAdd; otherwise
     * it returns canAdd's answer.
     */
    @Override
    public boolean canUp(int position) {
        MenuItem itm = getMenuItem(position);

        if (itm == null) {
            return false;
        }

        // Check if order is valid, below is error prone
        try {
            OrderREST order = getOrder();
            return order != null && order.canAdd(context, itm);
        }
        catch(Exception ignored) {
        }

        return false;
    }

    @Override
    public void onUp(int position, @NonNull View cardView) {
        // Does nothing when no item exists at that position.
        MenuItem itm = getMenuItem(position);
        if( itm != null ) {
            onAddMenuItem(itm, cardView);
        }
    }

    /**
     * May return null, and canUp then refuses every card.
     */
    @Nullable
    public abstract OrderREST getOrder();

    protected abstract void onAddMenuItem(@NonNull MenuItem itm, @NonNull View cardView);
}

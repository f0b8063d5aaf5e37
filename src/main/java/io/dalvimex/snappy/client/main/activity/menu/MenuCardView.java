/*
 * Card that shows one store menu's first image and its name. setStoreAndMenu asks the
 * MenuReference to load the full menu for the store's id and fills the views from the callback, so
 * the card stays blank until that load reports back. Every constructor inflates the layout first,
 * so the child views exist before any data is set.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.Image;
import io.dalvimex.snappy.client.model.menu.StoreMenuREST;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;

public class MenuCardView extends CardView {

    private ImageView menuIcon;
    private TextView menuName;

    private StoreREST store;
    @NonNull private MenuReference menu;

    public MenuCardView(Context context) {
        super(context);
        init();
    }

    public MenuCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the card layout into this view and caches the icon and name views; this must happen
     * before setStoreAndMenu, whose callback writes into them.
     */
    private void init() {

        inflate(getContext(), R.layout.menu_card_view, this);

        this.menuIcon = findViewById(R.id.menu_icon);
        this.menuName = findViewById(R.id.menu_name);
    }

    /**
     * Keeps both references, then requests the menu by store id; the trailing false is passed to
     * loadMenu as given. getMenu later returns the reference stored here.
     */
    public void setStoreAndMenu(@NonNull StoreREST store, @NonNull MenuReference menu) {
        this.store = store;
        this.menu = menu;

        menu.loadMenu(getContext(), store.getStoreId(), new AsyncTaskCallback<StoreMenuREST>() {
            @Override
            public void onCallback(StoreMenuREST result) {

                // Only the first image is shown, so a menu with three images shows images[0]; a
                // null or empty array hides the icon with GONE so it takes no space in the card.
                Image[] images = result.getImages();
                if (images != null && images.length > 0) {
                    ImageLoader.loadImage(getContext(), menuIcon, images[0].url, 0);
                    menuIcon.setVisibility(View.VISIBLE);
                } else {
                    menuIcon.setVisibility(View.GONE);
                }

                menuName.setText(result.getName());

            }
        }, false);

    }

    @NonNull
    public MenuReference getMenu() {
        return menu;
    }
}

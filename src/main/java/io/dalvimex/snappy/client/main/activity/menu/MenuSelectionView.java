/*
 * Builds one MenuCardView for each menu of a store inside a vertical container and reports taps to
 * a delegate. Every constructor calls init, which inflates the layout, applies padding and finds
 * the container. setData must then be called to add the cards.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.MenuReference;
import io.dalvimex.snappy.client.model.store.StoreREST;

public class MenuSelectionView extends RelativeLayout {

    LinearLayout menuContainer;
    @Nullable
    MenuSelectionViewDelegate selectionDelegate;

    public MenuSelectionView(Context context) {
        super(context);
        init();
    }

    public MenuSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Does nothing when the store has no menus. Each card gets its array index as its view id and
     * a top margin of spacing.
     */
    public void setData(@NonNull StoreREST store,
                        @NonNull MenuSelectionViewDelegate selectionDelegate) {
        MenuReference[] menus = store.getMenus();
        if (menus == null) {
            return;
        }

        this.selectionDelegate = selectionDelegate;

        int linearMargin = getResources().getDimensionPixelSize(R.dimen.spacing);

        for (int i = 0; i < menus.length; i++) {
            MenuReference menuReference = menus[i];
            MenuCardView menuCard = new MenuCardView(getContext());
            menuCard.setStoreAndMenu(store, menuReference);
            menuCard.setId(i);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, linearMargin, 0, 0);

            menuContainer.addView(menuCard, params);

            // Casts the tapped view back to MenuCardView and passes its menu to the delegate, if
            // one is set.
            menuCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MenuCardView menuCardView = (MenuCardView)view;
                    if (MenuSelectionView.this.selectionDelegate != null) {
                        MenuSelectionView.this.selectionDelegate.onMenuSelected(menuCardView.getMenu());
                    }
                }
            });
        }
    }

    /**
     * The menu_selection_view layout must contain menu_container, because setData adds the cards
     * to it.
     */
    private void init() {
        inflate(getContext(), R.layout.menu_selection_view, this);

        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        setPadding(padding, padding, padding, padding);

        menuContainer = findViewById(R.id.menu_container);
    }
}

/*
 * Placeholder view that tells the user a store cannot take orders yet. The constructors inflate
 * the layout and cache the label, then setStore fills the label with text built from the store
 * name and the app name.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreREST;

public class MenuComingSoonView extends RelativeLayout {
    TextView comingsoonLabel;

    @Nullable
    StoreREST store;

    public MenuComingSoonView(Context context) {
        super(context);
        init();
    }

    public MenuComingSoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuComingSoonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.menu_comingsoon_view, this);
        comingsoonLabel = findViewById(R.id.menu_coming_soon_content);


    }

    public void setStore(@NonNull StoreREST store) {
        this.store = store;

        // The order_coming_soon string gets two format arguments, the store name first and the app
        // name second, so its placeholders must expect that order.
        comingsoonLabel.setText(getResources().getString(R.string.order_coming_soon, store.getName(), getResources().getString(R.string.app_name)));
    }
}

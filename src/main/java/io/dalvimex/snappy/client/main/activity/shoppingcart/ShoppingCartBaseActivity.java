package io.dalvimex.snappy.client.main.activity.shoppingcart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

/**
 * Base of the cart and the checkout screens opened from it. Each of them works on the current
 * store's order, and hands a closed cart or a finished checkout back up the chain until it reaches
 * the cart.
 */
public abstract class ShoppingCartBaseActivity extends SnappyActivity {

    /**
     * Result code: the user closed the cart from a checkout screen.
     */
    public static final int RESULT_CLOSE_CART = 4;

    /**
     * Result code: the checkout is done. Every screen up to the cart passes it on with its data.
     */
    public static final int RESULT_CHECKOUT_FINISHED = 5;

    /**
     * Null when no store context exists. Subclasses check order, store and user after
     * super.onCreate.
     */
    protected OrderREST order;
    protected StoreREST store;
    protected UserREST user;
    protected Locale locale;

    @Nullable
    private TextView actionTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = SnappySingleton.getOrder();
        store = SnappySingleton.getStore();
        user = SnappySingleton.getUser();
        locale = store == null ? Locale.getDefault() : Utils.getLocaleFromString(store.locale);
        // The action bar does not depend on the content view, so a title can be set before
        // setContentView.
        createActionBar();
    }

    /**
     * Back leaves this screen only; exit closes the cart and every checkout screen above it.
     */
    protected void createActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        UIUtils.setActionBarStyles(this, actionBar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_back_exit);

        View v = actionBar.getCustomView();
        actionTitle = v.findViewById(R.id.action_bar_title);
        v.findViewById(R.id.action_bar_back).setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        });
        v.findViewById(R.id.action_bar_exit).setOnClickListener(view -> {
            setResult(RESULT_CLOSE_CART);
            finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out_to_top);
        });
    }

    /**
     * Does nothing when the screen has no default action bar (the cart draws its own).
     */
    public void setActionTitle(@StringRes int title) {
        if (actionTitle != null) {
            actionTitle.setText(title);
        }
    }

    public void setActionTitle(String title) {
        if (actionTitle != null) {
            actionTitle.setText(title);
        }
    }

    /**
     * Shared handling of a checkout screen's result: a closed cart or a finished checkout ends this
     * screen too, with the same code and data. Any other result (back, an edited item) keeps this
     * screen open.
     */
    protected void handleActivityFinish(int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_CLOSE_CART || resultCode == RESULT_CHECKOUT_FINISHED) {
            setResult(resultCode, data);
            finish();
        }
    }
}

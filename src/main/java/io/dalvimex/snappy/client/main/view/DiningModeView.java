/*
 * Shows one toggleable button for each ordering mode the current store supports (dine-in, pickup,
 * delivery), lays them out, and highlights the mode of the shared order held by SnappySingleton.
 * setStore rebuilds the buttons and then calls updateView, which reads the singleton order and
 * store to choose the toggled button and to enable or disable all buttons depending on whether the
 * store is open. Clicks first notify the listener and then call updateView, so the highlight
 * follows whatever order state exists after the listener returns. setStore must run before
 * updateView can toggle anything, because selectButton works only on the buttons list.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.List;

public class DiningModeView extends PercentRelativeLayout {
    public interface DiningModeViewListener {
        void onDineIn();
        void onPickup();
        void onDelivery();
    }

    @Nullable
    DiningModeViewListener listener;
    /**
     * Holds only the buttons added for the current store, in dine-in, pickup, delivery order; this
     * order fixes their grid positions.
     */
    @NonNull List<StoreActionButton> buttons = new ArrayList<>();

    @Nullable StoreActionButton dineInBtn;
    @Nullable StoreActionButton pickupBtn;
    @Nullable StoreActionButton deliveryBtn;

    public DiningModeView(Context context) {
        super(context);
        init();
    }

    public DiningModeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiningModeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(@Nullable DiningModeViewListener listener) {
        this.listener = listener;
    }

    /**
     * Clears previous children and the list first, so calling this again for another store never
     * leaves stale buttons on screen.
     */
    public void setStore(@NonNull StoreREST currentStore) {
        removeAllViews();
        buttons.clear();

        if(currentStore.getFeatures().isDineInSupported()) {
            dineInBtn = new StoreActionButton(getContext());
            dineInBtn.setNormalColor(ContextCompat.getColor(getContext(), R.color.green));
            dineInBtn.setToggleable(true);
            dineInBtn.setIcon(R.drawable.dine_in);
            dineInBtn.setTitle(getResources().getString(R.string.dine_in_action));
            // The listener runs before updateView, so if it changes the singleton order type
            // synchronously, the new mode is highlighted on the same click.
            dineInBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onDineIn();
                    }

                    updateView();
                }
            });

            buttons.add(dineInBtn);
        }

        if(currentStore.getFeatures().isPickupSupported()) {
            pickupBtn = new StoreActionButton(getContext());
            pickupBtn.setNormalColor(ContextCompat.getColor(getContext(), R.color.com_facebook_blue));
            pickupBtn.setToggleable(true);
            pickupBtn.setIcon(R.drawable.takeout);
            pickupBtn.setTitle(getResources().getString(R.string.pickup_action));
            pickupBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onPickup();
                    }

                    updateView();
                }
            });

            buttons.add(pickupBtn);
        }

        if(currentStore.getFeatures().isDeliverySupported()) {
            deliveryBtn = new StoreActionButton(getContext());
            deliveryBtn.setNormalColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeSecondary));
            deliveryBtn.setToggleable(true);
            deliveryBtn.setIcon(R.drawable.delivery);
            deliveryBtn.setTitle(getResources().getString(R.string.delivery_action));
            deliveryBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onDelivery();
                    }

                    updateView();
                }
            });

            buttons.add(deliveryBtn);
        }

        // Zero supported modes leaves the view empty and skips updateView.
        final int buttonHeight = getResources().getDimensionPixelSize(R.dimen.store_action_button_height);
        if(buttons.size() == 0) {
            return;
        }
        else if(buttons.size() == 1) { // full width
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
            // -1 is RelativeLayout.TRUE, which turns the alignment rule on.
            layoutParams.addRule(ALIGN_PARENT_LEFT, -1);
            layoutParams.addRule(ALIGN_PARENT_RIGHT, -1);
            addView(buttons.get(0), layoutParams);
        }
        else { // set anchor points
            for(int i=0; i<buttons.size(); i++) {
                // Width 0 lets widthPercent decide the width: two columns at 49% each sum to 98%,
                // leaving a 2% gap between left and right buttons.
                LayoutParams layoutParams = new LayoutParams(0, buttonHeight);
                layoutParams.getPercentLayoutInfo().widthPercent = 0.49f;

                StoreActionButton button = buttons.get(i);
                if(i == 0) {
                    layoutParams.addRule(ALIGN_PARENT_LEFT, -1);
                    layoutParams.addRule(ALIGN_PARENT_TOP, -1);

                    // View.generateViewId exists from API 17; older devices fall back to a fixed
                    // resource id. Only the first button gets an id, because the third and fourth
                    // buttons anchor BELOW it.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        button.setId(View.generateViewId());
                    }
                    else {
                        button.setId(R.id.store_home_action_button_id);
                    }
                }
                if(i == 1) {
                    layoutParams.addRule(ALIGN_PARENT_RIGHT, -1);
                    layoutParams.addRule(ALIGN_PARENT_TOP, -1);
                }
                else if(i == 2) {
                    layoutParams.addRule(ALIGN_PARENT_LEFT, -1);
                    layoutParams.addRule(BELOW, buttons.get(0).getId());
                }
                else if(i == 3) {
                    layoutParams.addRule(ALIGN_PARENT_RIGHT, -1);
                    layoutParams.addRule(BELOW, buttons.get(0).getId());
                }

                addView(button, layoutParams);
            }
        }

        updateView();
    }

    /**
     * Example: an order of type ORDER_AHEAD highlights the dine-in button; an order with no type
     * but tableNo 3 also highlights dine-in if the store supports it. Every other case passes
     * null, which untoggles all buttons.
     */
    public void updateView() {
        // update button toggling states so they display the current selected mode
        OrderREST order = SnappySingleton.getOrder();
        if(order != null) {
            if(order.getOrderType() != null) {
                switch(order.getOrderType()) {
                    case DELIVERY:
                        selectButton(deliveryBtn);
                        break;

                    case PICKUP:
                        selectButton(pickupBtn);
                        break;

                    case DINE_IN:
                    case ORDER_AHEAD:
                        selectButton(dineInBtn);
                        break;

                    default:
                        selectButton(null);
                        break;
                }
            }
            else {
                if(order.getTableNo() >= 0) {
                    if(dineInBtn != null) {
                        selectButton(dineInBtn);
                    }
                    else {
                        selectButton(null);
                    }
                }
                else {
                    selectButton(null);
                }
            }
        }
        else {
            selectButton(null);
        }

        // update button disabling states so when closed they can't click it
        StoreREST store = SnappySingleton.getStore();
        // A missing store counts as closed, so all buttons are disabled.
        if(store == null || !store.isOpen()) {
            setButtonEnabled(deliveryBtn, false);
            setButtonEnabled(pickupBtn, false);
            setButtonEnabled(dineInBtn, false);
        }
        else {
            setButtonEnabled(deliveryBtn, true);
            setButtonEnabled(pickupBtn, true);
            setButtonEnabled(dineInBtn, true);
        }
    }

    /**
     * Buttons the store does not support may be null and are skipped.
     */
    private void setButtonEnabled(@Nullable StoreActionButton btn, boolean enabled) {
        if(btn != null) {
            btn.setButtonEnabled(enabled);
        }
    }

    /**
     * Compares by reference, so exactly the given button is toggled; null, or a button not in the
     * list, untoggles every button.
     */
    private void selectButton(@Nullable StoreActionButton btn) {
        for(StoreActionButton actionBtn: buttons) {
            if(btn == actionBtn) {
                actionBtn.setToggled(true);
            }
            else {
                actionBtn.setToggled(false);
            }
        }
    }

    private void init() {

    }
}

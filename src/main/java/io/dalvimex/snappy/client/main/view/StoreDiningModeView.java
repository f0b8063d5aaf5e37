/*
 * Row of three dining-mode buttons (dine in, delivery, pickup). Their visibility comes from a
 * store's features, and their selection and enabled state come from the order and store held by
 * SnappySingleton. Each click first notifies the optional listener and then calls updateView.
 * updateView marks the button matching the order type by removing a greyscale filter from its top
 * drawable and greying the others. The whole row hides when the store offers fewer than two modes.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.percentlayout.widget.PercentRelativeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;

public class StoreDiningModeView extends PercentRelativeLayout {
	Button dineInBtn, deliveryBtn, pickupBtn;
	/**
	 * One shared filter, used to grey every unselected button.
	 */
	ColorMatrixColorFilter greyscaleFilter;

	@Nullable
	DiningModeViewListener listener;

	public StoreDiningModeView(Context context) {
		super(context);
		init(context);
	}

	public StoreDiningModeView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StoreDiningModeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 turns the color matrix into a greyscale conversion.
		cm.setSaturation(0);
		greyscaleFilter = new ColorMatrixColorFilter(cm);

		inflate(context, R.layout.view_store_dining_mode, this);
		dineInBtn = findViewById(R.id.dining_mode_dine_in);
		deliveryBtn = findViewById(R.id.dining_mode_delivery);
		pickupBtn = findViewById(R.id.dining_mode_pickup);

		dineInBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before updateView, so the highlight reflects whatever order
				// state is in SnappySingleton once the listener returns.
				if(listener != null)
					listener.onDineIn();
				updateView();
			}
		});

		deliveryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onDelivery();
				updateView();
			}
		});

		pickupBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onPickup();
				updateView();
			}
		});

	}

	public void setListener(@Nullable DiningModeViewListener listener) {
		this.listener = listener;
	}

	public void setStore(@NonNull StoreREST storeREST){
		// Counts the visible modes; when ordering is unsupported it stays 0, the buttons keep
		// their earlier visibility, and the row is hidden.
		int optionsSupported = 0;
		if(storeREST.getFeatures().isOrderingSupported()){
			if(storeREST.getFeatures().isDineInSupported()){
				dineInBtn.setVisibility(VISIBLE);
				optionsSupported++;
			}else {
				dineInBtn.setVisibility(GONE);
			}

			if(storeREST.getFeatures().isPickupSupported()){
				pickupBtn.setVisibility(VISIBLE);
				optionsSupported++;
			} else {
				pickupBtn.setVisibility(GONE);
			}

			if(storeREST.getFeatures().isDeliverySupported()){
				deliveryBtn.setVisibility(VISIBLE);
				optionsSupported++;
			} else {
				deliveryBtn.setVisibility(GONE);
			}
		}

		// A single option leaves nothing to choose. For example, pickup alone gives 1 and hides
		// the row, while pickup plus delivery gives 2 and shows it.
		if(optionsSupported <= 1){
			this.setVisibility(GONE);
		} else {
			this.setVisibility(VISIBLE);
		}
		updateView();
	}

	public void updateView(){
		OrderREST orderREST = SnappySingleton.getOrder();

		if(orderREST!=null){
			// Without an order type, a table number of 0 or more selects dine in; otherwise
			// nothing is selected.
			if(orderREST.getOrderType() == null){
				if(orderREST.getTableNo() >=0 && dineInBtn!=null)
					selectButton(dineInBtn);
				else
					selectButton(null);
			} else {
				switch (orderREST.getOrderType()){
					case DELIVERY:
						selectButton(deliveryBtn);
						break;
					case PICKUP:
						selectButton(pickupBtn);
						break;
					// Order-ahead orders share the dine-in button.
					case DINE_IN:
					case ORDER_AHEAD:
						selectButton(dineInBtn);
						break;
					default:
						selectButton(null);
						break;
				}
			}
		} else {
			selectButton(null);
		}

		StoreREST storeREST = SnappySingleton.getStore();
		// A missing or closed store disables all three buttons, though the selection highlight set
		// above still shows.
		if(storeREST==null || !storeREST.isOpen()) {
			setButtonEnabled(deliveryBtn, false);
			setButtonEnabled(pickupBtn, false);
			setButtonEnabled(dineInBtn, false);
		} else {
			setButtonEnabled(deliveryBtn, true);
			setButtonEnabled(pickupBtn, true);
			setButtonEnabled(dineInBtn, true);
		}
	}

	private void setButtonEnabled(@Nullable Button button, boolean enabled){
		if(button!=null)
			button.setEnabled(enabled);
	}

	private void selectButton(@Nullable Button button){
		// Selection compares references, so passing null greys every button.
		selectButtonImpl(deliveryBtn, deliveryBtn==button);
		selectButtonImpl(pickupBtn, pickupBtn==button);
		selectButtonImpl(dineInBtn, dineInBtn==button);
	}

	private void selectButtonImpl(@NonNull Button button, boolean selected){
		// Index 1 of the compound drawables is the top one; a button without a top drawable is
		// left as it is.
		Drawable []drawables = button.getCompoundDrawables();
		if(drawables[1]!=null){
			// mutate gives this button its own drawable state, so the filter does not reach other
			// views that share the same resource.
			Drawable topDrawable = drawables[1].mutate();
			if(selected) {
				topDrawable.setColorFilter(null);
			} else {
				topDrawable.setColorFilter(greyscaleFilter);
			}
		}
	}

	public interface DiningModeViewListener{
		void onDelivery();
		void onDineIn();
		void onPickup();
	}
}

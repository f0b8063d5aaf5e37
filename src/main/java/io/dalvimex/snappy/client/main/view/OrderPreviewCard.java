/*
 * Shows a summary card for one order: store name, amount or an active label, a status, the date
 * and a store picture. The layout is inflated once in the constructors. setOrder fills every view
 * each time it is called and keeps the order so that getOrder can return it later.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.UIUtils;

import java.util.Locale;

public class OrderPreviewCard extends LinearLayout {

  /**
   * Null until setOrder is first called.
   */
  @Nullable
  private OrderHistoryREST order;

  private TextView storeName;
  private TextView orderAmount;
  private TextView orderMonthDay;
  private TextView orderYear;
  private ImageView storeImage;
  private TextView orderStatus;

  public OrderPreviewCard(Context context) {
    super(context);
    init(context);
  }


  public OrderPreviewCard(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public OrderPreviewCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    inflate(context, R.layout.view_order_preview_card, this);

    storeName = findViewById(R.id.store_name);
    orderAmount = findViewById(R.id.order_amount);
    orderMonthDay = findViewById(R.id.order_month_day);
    orderYear = findViewById(R.id.order_year);
    storeImage = findViewById(R.id.store_image);
    orderStatus = findViewById(R.id.order_status);
  }

  public void setOrder(@NonNull final OrderHistoryREST order) {
    this.order = order;

    this.storeName.setText(order.getStoreName());

    // An unpaid order shows an active label in place of an amount and clears the status text, so a
    // rebound card does not keep an earlier completed label.
    if (order.orderStatus == OrderREST.ORDER_STATUS.UNPAID) {
      orderAmount.setText(getContext().getString(R.string.active_order));
      orderStatus.setText("");
    } else {
      // Amounts are always formatted with the Canadian locale, whatever the device locale is.
      orderAmount.setText(UIUtils.getPriceString(order.getOrderAmount(), Locale.CANADA));
      orderStatus.setText(getContext().getString(R.string.completed_order));
    }


    orderMonthDay.setText(order.getOrderDayMonth(getContext()));

    final String orderYearStr = order.getOrderYear(getContext());
    // A null year hides its view; the text is still assigned at the end of setOrder.
    if (orderYearStr == null) {
      orderYear.setVisibility(View.GONE);
    } else {
      orderYear.setVisibility(View.VISIBLE);
    }

    // Load order image
    if (!TextUtils.isEmpty(order.getStoreIcon())) {
      // The icon takes priority over the store image and is fitted whole, while the store image is
      // cropped to fill. With neither, the placeholder drawable is shown aligned to the start.
      this.storeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

      ImageLoader.loadImage(getContext(), storeImage, order.getStoreIcon(), R.drawable.titled_view_background);
    } else if (!TextUtils.isEmpty(order.getStoreImage())) {
      this.storeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

      ImageLoader.loadImage(getContext(), storeImage, order.getStoreImage(), R.drawable.titled_view_background);
    } else {
      this.storeImage.setScaleType(ImageView.ScaleType.FIT_START);
      storeImage.setImageResource(R.drawable.titled_view_background);
    }

    orderYear.setText(orderYearStr);
  }

  @Nullable
  public OrderHistoryREST getOrder() {
    return order;
  }
}

/*
 * Checkout and payment screen for an order already held by the base shopping-cart activity.
 * onCreate asks the server for a checkout view, and onCheckoutResponse uses it to build the tip
 * selector, the payment-method row, the cash option, the item list and the amount breakdown. The
 * chosen tip percent lives in tipAmount; getTipAmount turns it into money, and updateTip rewrites
 * the tip, total and bottom-bar amounts. Each pay path confirms in a dialog, disables the action
 * buttons, sends a PayREST through order.payOrder and then opens FeedbackActivity. Most helpers
 * read checkoutREST, so they only work once the checkout response has arrived.
 */
package io.dalvimex.snappy.client.main.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.rewards.CouponView;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ShoppingCartBaseActivity;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.SubOrder;
import io.dalvimex.snappy.client.model.shoppingcart.CheckoutREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayREST;
import io.dalvimex.snappy.client.model.shoppingcart.PayResponseREST;
import io.dalvimex.snappy.client.model.shoppingcart.PaymentMethodPreview;
import io.dalvimex.snappy.client.model.store.Tip;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are shared between onCheckoutResponse, the click listeners it installs and the
 * pay callbacks. The GoogleApiClient callbacks are implemented here, but only a connection failure
 * has any effect.
 */
public class PayOrderActivity extends ShoppingCartBaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  /**
   * Stays null until the checkout response picks a method or the user picks one in
   * SelectPaymentMethodActivity. A brand of "snappy" means paying from the membership balance.
   */
  private PaymentMethodPreview selectedMethod;
  private LinearLayout paySelectCard;
  private View payByCashBtn, paySection;
  private CheckoutREST checkoutREST;
  private LinearLayout amountContainer;

  /**
   * Holds a percent, not money: 15 means 15% of the order amount, and 0 means no tip.
   */
  private int tipAmount;
  /**
   * tip, total and checkoutAmount are only assigned inside onCheckoutResponse, so updateTip must
   * not run before the checkout response is handled.
   */
  private TextView tip, tip1Label, tip2Label, tip3Label;
  private TextView total;
  private TextView rewards;
  private TextView checkoutAmount;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pay_order);
    // order, store and user come from the base activity. Every later step dereferences them, so if
    // any is missing the screen shows an error and backs out.
    if (order == null || store == null || user == null) {
      Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
      onBackPressed();
      return;
    }

    paySelectCard = findViewById(R.id.pay_select_credit_card);
    payByCashBtn = findViewById(R.id.pay_cash);
    paySection = findViewById(R.id.pay_checkout_section);
    amountContainer = findViewById(R.id.amount_container);
    tip1Label = findViewById(R.id.pay_tip_1);
    tip2Label = findViewById(R.id.pay_tip_2);
    tip3Label = findViewById(R.id.pay_tip_3);
    showLoading();
    // Sets the title from the local order first. It is set again from the server's copy of the
    // order once the checkout arrives.
    updateNavigationLabel(order);
    order.getCheckoutView(this, new SnappyRequestCallback<CheckoutREST>() {
      @Override public void onSuccess(@Nullable CheckoutREST response, @Nullable Header[] headers, int statusCode) {
        // The response can arrive after the screen has closed, so no UI work is done unless
        // UIUtils still reports the activity as valid.
        if (!UIUtils.isActivityStillValid(PayOrderActivity.this)) return;
        hideLoading();
        if (response == null) {
          Toast.makeText(PayOrderActivity.this, R.string.error_general, Toast.LENGTH_LONG).show();
          return;
        }
        onCheckoutResponse(response);
      }

      @Override public void onError(@NonNull ErrorREST error) {
        if (!UIUtils.isActivityStillValid(PayOrderActivity.this)) return;
        hideLoading();
        UIUtils.showToastError(PayOrderActivity.this, error, R.string.error_contacting_server);
      }
    });
  }

  /**
   * The button reads "pay" whenever membership or in-app payment is available. Otherwise the label
   * depends on takeout: "complete order" for takeout, "pay with server" for everything else.
   */
  private void updateActionLabel() {
    TextView payAction = findViewById(R.id.pay_checkout);
    if (isMembershipPaySupported() || inAppPaySupported()) {
      payAction.setText(R.string.pay);
    } else {
      if (order.isTakeout()) {
        payAction.setText(R.string.complete_order);
      } else {
        payAction.setText(R.string.pay_with_server);
      }
    }
  }

  private boolean inAppPaySupported() {
    return store.settings.orderSettings.inAppPaySupported(order.getOrderType());
  }

  /**
   * True only when the store allows offline payment for this order type and neither membership nor
   * in-app payment is available. In that case the main action itself pays offline.
   */
  private boolean offlinePayOnly() {
    return !isMembershipPaySupported() && !inAppPaySupported() && store.settings.orderSettings.offlinePaySupported(order.getOrderType());
  }

  /**
   * Tips are offered only when the store has tip options, the order is delivery, dine-in or
   * order-ahead, and money is actually collected in the app, either by card or by membership
   * balance.
   */
  private boolean hasTips() {
    OrderREST.ORDER_TYPE type = order.getOrderType();
    return !Utils.isEmpty(store.settings.tips) && (type == OrderREST.ORDER_TYPE.DELIVERY || type == OrderREST.ORDER_TYPE.DINE_IN || type == OrderREST.ORDER_TYPE.ORDER_AHEAD) &&
           (store.settings.orderSettings.inAppPaySupported(type) || isMembershipPaySupported());
  }

  /**
   * Reads checkoutREST, so it can only be called after the checkout response has been stored. A
   * zero balance hides membership pay even when the feature is enabled.
   */
  private boolean isMembershipPaySupported() {
    return store.getFeatures().membershipSupported && (checkoutREST.membershipBalance > 0);
  }

  /**
   * Appends a right-aligned "label: value" line to amountContainer with a top margin. The order of
   * calls decides the order of the lines, and the view is returned so the caller can update it
   * later.
   */
  @SuppressLint("SetTextI18n") private TextView addAmountTextView(String label, String value, float textSize, @ColorInt int color, Typeface type) {
    TextView itemView = new TextView(this);
    itemView.setGravity(Gravity.END);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, (int) getResources().getDimension(R.dimen.padding), 0, 0);
    itemView.setText(label + ": " + value);
    itemView.setTextColor(color);
    itemView.setTextSize(textSize);
    itemView.setTypeface(type);
    amountContainer.addView(itemView, params);
    return itemView;
  }

  /**
   * Sends the tip as money rather than a percent, together with the method id (null if none is
   * chosen). The membership flag is set when the brand equals "snappy", ignoring case.
   */
  private PayREST getPayRest() {
    String id = selectedMethod == null ? null : selectedMethod.getPaymentMethodId();
    boolean membershipPay = "snappy".equalsIgnoreCase(selectedMethod.getBrand());
    return new PayREST(getTipAmount(), id, null, order, order.getOrderId(), membershipPay);
  }

  /**
   * Example: an order amount of 23.10 with tipAmount 18 gives 4.158, which rounds to 4.16. With no
   * tip selected the result is 0.
   */
  private double getTipAmount() {
    double amount = checkoutREST.getOrderAmount();
    return round(2, amount * tipAmount / 100);
  }

  /**
   * Clears all three highlights, highlights the tapped option and stores its percent, so at most
   * one option looks selected.
   */
  private void resetTips(TextView t, int value) {
    tip1Label.setBackgroundColor(ContextCompat.getColor(PayOrderActivity.this, R.color.white));
    tip2Label.setBackgroundColor(ContextCompat.getColor(PayOrderActivity.this, R.color.white));
    tip3Label.setBackgroundColor(ContextCompat.getColor(PayOrderActivity.this, R.color.white));
    t.setBackgroundColor(ContextCompat.getColor(PayOrderActivity.this, R.color.yellow));
    this.tipAmount = value;
  }

  /**
   * The title follows the order type. Null, an unknown type or any type other than pickup and
   * delivery is handled below.
   */
  private void updateNavigationLabel(OrderREST data) {
    if (data.getOrderType() != null) {
      switch (data.getOrderType()) {
      case PICKUP:
        setActionTitle(R.string.pickup_order);
        break;
      case DELIVERY:
        setActionTitle(R.string.delivery_order);
        break;
      case DINE_IN:
      // Any type other than pickup or delivery also lands here. With no order id it gets the
      // dine-in title; otherwise the id is formatted into the existing-order title.
      default:
        if (TextUtils.isEmpty(data.getOrderId())) {
          setActionTitle(R.string.dine_in_order);
        } else {
          setActionTitle(String.format(getString(R.string.shopping_cart_title_existing_order), data.getOrderId()));
        }
        break;
      }
    } else {
      Toast.makeText(this, R.string.error_order_no_type, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Builds the whole checkout UI from the server response, in this order: labels, tips, payment
   * method, cash option, coupon, items, promotions, amount lines, and finally the tip and total
   * text.
   */
  @SuppressLint("SetTextI18n") private void onCheckoutResponse(CheckoutREST response) {
    findViewById(R.id.checkout_view).setVisibility(View.VISIBLE);
    checkoutAmount = findViewById(R.id.pay_checkout_amount);
    this.checkoutREST = response;
    updateActionLabel();
    if (checkoutREST.getOrder() != null) updateNavigationLabel(checkoutREST.getOrder());
    // tips
    View tipView = findViewById(R.id.pay_tip_section);
    // With tips hidden, tipAmount is forced to 0 so getTipAmount and getTotal add nothing.
    if (!hasTips()) {
      tipView.setVisibility(View.GONE);
      tipAmount = 0;
    } else {
      tipView.setVisibility(View.VISIBLE);
      List<Tip> tips = store.settings.tips;
      if (tips == null) {
        tips = new ArrayList<>();
        tips.add(new Tip(12));
      }
      // The first option's percent is applied straight away, but it is only highlighted when
      // marked as default. A later option marked default overrides it through resetTips.
      final int amount = tips.get(0).getAmount();
      tipAmount = amount;
      tip1Label.setText(amount + "%");
      if (tips.get(0).isDefault()) resetTips(tip1Label, amount);
      // Tapping the option that is already selected turns the tip off, and tapping any other
      // option selects it. Selection is tracked only by the percent value stored in tipAmount.
      tip1Label.setOnClickListener(v -> {
        if (tipAmount == amount) {
          tip1Label.setBackgroundColor(ContextCompat.getColor(PayOrderActivity.this, R.color.white));
          tipAmount = 0;
        } else {
          resetTips(tip1Label, amount);
        }
        updateTip();
      });
      if (tips.size() > 1) {
        tip2Label.setVisibility(View.VISIBLE);
        final int amount2 = tips.get(1).getAmount();
        tip2Label.setText(amount2 + "%");
        if (tips.get(1).isDefault()) resetTips(tip2Label, amount2);
        tip2Label.setOnClickListener(v -> {
          if (tipAmount == amount2) {
            tip2Label.setBackgroundColor(ContextCompat.getColor(PayOrderActivity.this, R.color.white));
            tipAmount = 0;
          } else {
            resetTips(tip2Label, amount2);
          }
          updateTip();
        });
      } else {
        // INVISIBLE rather than GONE, so the unused slots still take up their space in the row.
        tip2Label.setVisibility(View.INVISIBLE);
      }
      if (tips.size() > 2) {
        tip3Label.setVisibility(View.VISIBLE);
        final int amount3 = tips.get(2).getAmount();
        tip3Label.setText(amount3 + "%");
        if (tips.get(2).isDefault()) resetTips(tip3Label, amount3);
        tip3Label.setOnClickListener(v -> {
          if (tipAmount == amount3) {
            tip3Label.setBackgroundColor(ContextCompat.getColor(PayOrderActivity.this, R.color.white));
            tipAmount = 0;
          } else {
            resetTips(tip3Label, amount3);
          }
          updateTip();
        });
      } else {
        tip3Label.setVisibility(View.INVISIBLE);
      }
    }
    // Pay with credit card
    boolean membershipPay = isMembershipPaySupported();
    boolean inAppPay = inAppPaySupported();
    // Membership balance takes priority over cards as the preselected method. Without membership,
    // the first saved payment method is used if there is one.
    if (membershipPay || inAppPay) {
      paySelectCard.setVisibility(View.VISIBLE);
      if (membershipPay) {
        selectedMethod = PaymentMethodPreview.createSnappyBrand(checkoutREST.membershipBalance, store.locale);
      } else {
        if (!Utils.isEmpty(checkoutREST.getPaymentMethodList())) {
          selectedMethod = checkoutREST.getPaymentMethodList()[0];
        }
      }
      // At this point rewards is still null, because it is created further down.
      // updatePaymentMethod skips the rewards text in that case.
      updatePaymentMethod();

    } else {
      paySelectCard.setVisibility(View.GONE);
    }
    // pay by cash
    View payByCash = findViewById(R.id.pay_by_cash_section);
    // The cash button is hidden when the store does not allow offline payment for this type, and
    // also when offline is the only option, because the main action already covers it.
    if (!store.settings.orderSettings.offlinePaySupported(order.getOrderType()) || offlinePayOnly()) {
      payByCash.setVisibility(View.GONE);
    } else {
      payByCash.setVisibility(View.VISIBLE);
      payByCashBtn.setOnClickListener(v -> onOfflinePay());
    }
    // The click listeners are only installed here, after checkoutREST is set. That is why onAction
    // and the pay paths can safely read it.
    paySection.setOnClickListener(v -> onAction());
    OrderREST data = checkoutREST.getOrder();
    // Without the server's order there are no items or amounts to show. The tip and total lines
    // then stay as they were.
    if (data == null) return;
    List<SubOrder> subOrders = data.getSubOrderList();

    CouponView coupon = findViewById(R.id.coupon_view);
    OrderCouponItem coupons = data.getCoupon();
    if (coupons == null) {
      coupon.setVisibility(View.GONE);
    } else {
      coupon.setVisibility(View.VISIBLE);
      coupon.setData(coupons);
    }

    LinearLayout itemsView = findViewById(R.id.pay_order_item_container);
    Locale locale = Utils.getLocaleFromString(store.locale);
    int margin = getResources().getDimensionPixelSize(R.dimen.spacing);

    // Only items of accepted or new sub-orders are listed. Each item gets a 1dp divider below it,
    // with spacing above and below.
    for (SubOrder subO : subOrders) {
      if (subO.getOrderStatus() == SubOrder.SUBORDER_STATUS.ACCEPTED || subO.getOrderStatus() == SubOrder.SUBORDER_STATUS.NEW) {
        for (OrderItem item : subO.getOrderItems()) {
          OrderItemView view = new OrderItemView(this);
          view.setData(item, null, locale, false);
          itemsView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          View lineView = new View(this);
          lineView.setBackgroundColor(ContextCompat.getColor(this, R.color.divider_color));
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 1));
          lp.setMargins(0, margin, 0, margin);
          itemsView.addView(lineView, lp);
        }
      }
    }
    // Promotions that are not tax-included appear as cards in the item list. Tax-included ones are
    // shown later as amount lines and are added to the total.
    List<OrderItem> promotions = data.getAppliedPromotionList();
    for (OrderItem promo : promotions) {
      if (!promo.isTaxIncluded()) {
        CardView promoView = (CardView) getLayoutInflater().inflate(R.layout.pay_order_item_card, itemsView, false);
        OrderItemView orderView = promoView.findViewById(R.id.shopping_cart_order_item_container);
        orderView.setData(promo, null, locale, false);
        itemsView.addView(promoView);
      }
    }
    int normalLabelColor = ContextCompat.getColor(this, R.color.normal_label);
    int redColor = ContextCompat.getColor(this, R.color.red);
    // The subtotal line shows subTotalAmount, while getTotal starts from getOrderAmount.
    double orderAmount = checkoutREST.subTotalAmount;
    addAmountTextView(getString(R.string.sub_total), UIUtils.getPriceString(orderAmount, store.locale), 14, normalLabelColor, Typeface.DEFAULT);
    // A discount line is shown only for a negative discountAmount; zero or positive values add no
    // line.
    if (checkoutREST.discountAmount < 0) {
      addAmountTextView(getString(R.string.discount), UIUtils.getPriceString(checkoutREST.discountAmount, store.locale), 14, redColor, Typeface.DEFAULT);
    }

    if (checkoutREST.getOrder().getOrderType() == OrderREST.ORDER_TYPE.DELIVERY) {
      addAmountTextView(getString(R.string.delivery), UIUtils.getPriceString(checkoutREST.getDeliveryCharge(), store.locale), 14, normalLabelColor, Typeface.DEFAULT);
    }
    addAmountTextView(getString(R.string.tax), UIUtils.getPriceString(checkoutREST.getTotalTax(), store.locale), 14, normalLabelColor, Typeface.DEFAULT);

    for (OrderItem promo : checkoutREST.getOrder().getAppliedPromotionList()) {
      if (promo.isTaxIncluded()) {
        addAmountTextView(promo.getName(), UIUtils.getPriceString(promo.getPrice(), store.locale), 14, normalLabelColor, Typeface.DEFAULT);
      }
    }

    // Tip and total start at 0.0 as placeholders. updateTip fills in the real values at the end of
    // this method.
    tip = addAmountTextView(getString(R.string.tips), UIUtils.getPriceString(0.0, store.locale), 14, normalLabelColor, Typeface.DEFAULT);
    if (!hasTips()) {
      tip.setVisibility(View.GONE);
    }
    total = addAmountTextView(getString(R.string.total), UIUtils.getPriceString(0.0, store.locale), 16, normalLabelColor, Typeface.DEFAULT);
    rewards = addAmountTextView(getString(R.string.rewards), getString(R.string.n_points, checkoutREST.rewardPoints), 16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);
    if (checkoutREST.firstOrderPoints > 0) {
      addAmountTextView(getString(R.string.first_order_rewards), getString(R.string.n_points, checkoutREST.firstOrderPoints),
          16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);
    }
    if (checkoutREST.referredPoints > 0) {
      addAmountTextView(getString(R.string.referred_rewards), getString(R.string.n_points, checkoutREST.referredPoints),
          16, ContextCompat.getColor(this, R.color.SnappyDefaultThemePrimary), Typeface.DEFAULT);
    }
    // The rewards line stays hidden when neither card nor membership payment would earn points.
    if (checkoutREST.rewardPoints <= 0 && checkoutREST.membershipRewardPoints <= 0) {
      rewards.setVisibility(View.GONE);
    }
    updateTip();
  }

  /**
   * Redraws the payment-method row from selectedMethod. It runs after the checkout response and
   * after each selection returned in onActivityResult.
   */
  @SuppressLint("SetTextI18n") private void updatePaymentMethod() {
    SwipeLayout cardContainer = paySelectCard.findViewById(R.id.credit_card_section);
    ImageView selectCardAction = cardContainer.findViewById(R.id.credit_card_next);
    if (inAppPaySupported()) {
      selectCardAction.setVisibility(View.VISIBLE);
      cardContainer.setRightSwipeEnabled(false);
      // Opens the selection screen with the current method, plus the formatted balance when
      // membership pay is possible. The choice comes back in onActivityResult under
      // INTENT_REQUEST_SELECT_PAYMENT.
      cardContainer.setOnClickListener(v -> {
        Intent intent = new Intent(this, SelectPaymentMethodActivity.class);
        intent.putExtra("paymentMethodId", selectedMethod);
        if (isMembershipPaySupported()) {
          intent.putExtra("membershipIntent", UIUtils.getPriceString(checkoutREST.membershipBalance, store.locale));
        }
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_SELECT_PAYMENT);
      });
    } else {
      // When in-app card payment is off, no click listener is set here, so the row only shows the
      // preselected membership method.
      selectCardAction.setVisibility(View.GONE);
    }
    TextView cardNumber = cardContainer.findViewById(R.id.credit_card_number);
    if (selectedMethod != null) {
      ImageView cardIcon = cardContainer.findViewById(R.id.credit_card_icon);
      // The brand check is case-sensitive for "snappy" but ignores case for the card brands. A
      // brand not listed here clears the icon.
      if ("snappy".equals(selectedMethod.getBrand())) {
        cardIcon.setImageResource(R.drawable.snappy_membership_pay_icon);
      } else if ("VISA".equalsIgnoreCase(selectedMethod.getBrand())) {
        cardIcon.setImageResource(R.drawable.visa);
      } else if ("MASTER".equalsIgnoreCase(selectedMethod.getBrand())) {
        cardIcon.setImageResource(R.drawable.master_card);
      } else if ("AMEX".equalsIgnoreCase(selectedMethod.getBrand())) {
        cardIcon.setImageResource(R.drawable.amex);
      } else {
        cardIcon.setImageDrawable(null);
      }
      if ("snappy".equals(selectedMethod.getBrand())) {
        cardNumber.setText(UIUtils.getPriceString(checkoutREST.membershipBalance, store.locale));
      } else {
        cardNumber.setText(selectedMethod.getDisplayString());
      }
    } else {
      cardNumber.setText(R.string.select_payment_method);
    }

    // The points shown depend on the method: the membership rate for the "snappy" brand, the
    // normal rate otherwise.
    if (rewards != null) {
      if (selectedMethod != null && "snappy".equals(selectedMethod.getBrand())) {
        rewards.setText(getString(R.string.rewards) + ": " + getString(R.string.n_points, checkoutREST.membershipRewardPoints));
      } else {
        rewards.setText(getString(R.string.rewards) + ": " + getString(R.string.n_points, checkoutREST.rewardPoints));
      }
    }
  }

  private void onAction() {
    // Ignores taps while the base class reports a blocking load, which stops a second payment
    // starting while one is still in progress.
    if (isBlockLoading()) return;
    if (offlinePayOnly()) {
      onOfflinePay();
    } else {
      onInAppPay();
    }
  }

  /**
   * Recomputes the tip and total from tipAmount and writes the total to both the breakdown and the
   * bottom action bar.
   */
  @SuppressLint("SetTextI18n") private void updateTip() {
    tip.setText(getString(R.string.tips) + ": " + UIUtils.getPriceString(getTipAmount(), store.locale));
    String totalAmount = UIUtils.getPriceString(getTotal(), store.locale);
    total.setText(getString(R.string.total) + ": " + totalAmount);
    checkoutAmount.setText(totalAmount);
  }

  /**
   * Example: an order amount of 40, a tip of 6, tax of 3.20 and delivery of 5 give 54.20, and each
   * tax-included promotion price is then added to that. A negative sum is shown as 0.
   */
  private double getTotal() {
    double tipAmount = getTipAmount();
    double taxAmount = checkoutREST.getTotalTax();
    double deliveryCharge = checkoutREST.getDeliveryCharge();
    double total = checkoutREST.getOrderAmount() + tipAmount + taxAmount + deliveryCharge;
    for (OrderItem promo : checkoutREST.getOrder().getAppliedPromotionList()) {
      if (promo.isTaxIncluded()) total += promo.getPrice();
    }
    return Math.max(total, 0);
  }

  /**
   * new BigDecimal(double) takes the exact binary value of the double, and HALF_UP then rounds it
   * to the given number of decimal places.
   */
  private double round(int places, double value) {
    BigDecimal decimal = new BigDecimal(value).setScale(places, RoundingMode.HALF_UP);
    return decimal.doubleValue();
  }

  @SuppressLint("DefaultLocale") @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case AppConstants.INTENT_REQUEST_SELECT_PAYMENT:
      if (resultCode == RESULT_OK && data != null) {
        // The chosen method arrives as a Parcelable under "SelectedPaymentMethodId". A cancelled
        // selection leaves the current method unchanged.
        selectedMethod = data.getParcelableExtra("SelectedPaymentMethodId");
        updatePaymentMethod();
      }
      break;
    case AppConstants.INTENT_REQUEST_CODE_ORDER_FEEDBACK:
      // Returning from the feedback screen ends this screen whatever its result code, passing on
      // the nearby store the user may have picked there.
      handleActivityFinish(RESULT_CHECKOUT_FINISHED, data);
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }
  }

  /**
   * Only a connection failure is reported to the user, as a toast with the Google API error
   * message.
   */
  @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    Toast.makeText(this, getString(R.string.error_google_api, connectionResult.getErrorMessage()), Toast.LENGTH_LONG).show();
  }

  @Override public void onConnected(@Nullable Bundle bundle) {
  }

  @Override public void onConnectionSuspended(int i) {
  }

  /**
   * Turns off both action areas while a payment request is in flight, so repeated taps cannot send
   * a second payment.
   */
  final void setActionButtonEnabled(boolean enabled) {
    payByCashBtn.setClickable(enabled);
    paySection.setClickable(enabled);
  }

  /**
   * In-app pay needs a chosen method. Without one, the user only sees a dialog asking for one.
   */
  private void onInAppPay() {
    if (selectedMethod == null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setMessage(getString(R.string.require_paymeny_method)).setTitle(getString(R.string.oops));
      dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> dialog1.dismiss());
      dialog.create().show();
    } else {
      doInAppPay();
    }
  }

  /**
   * The dialog wording depends on takeout: completing the order versus paying the server. Nothing
   * is sent until the user confirms.
   */
  private void onOfflinePay() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setMessage(order.isTakeout() ? R.string.confirm_complete_order_content : R.string.confirm_offline_pay)
        .setTitle(order.isTakeout() ? R.string.confirm_complete_order_title : R.string.confirm_pay_title);
    dialog.setPositiveButton(getString(R.string.confirm), (dialog1, which) -> {
      setActionButtonEnabled(false);
      dialog1.dismiss();
      showLoading();
      // Offline payment sends the tip amount but no method id, with the membership flag false.
      PayREST payRest = new PayREST(getTipAmount(), null, null, order, order.getOrderId(), false);
      order.payOrder(this, payRest, new SnappyRequestCallback<PayResponseREST>() {
        @Override public void onSuccess(@Nullable PayResponseREST response, @Nullable Header[] headers, int statusCode) {
          hideLoading();
          if (response == null) {
            Toast.makeText(getApplication(), R.string.error_general, Toast.LENGTH_LONG).show();
            return;
          }
          // The "offline_pay" extra tells FeedbackActivity that this order was paid offline. Its
          // result is handled under INTENT_REQUEST_CODE_ORDER_FEEDBACK, which closes this screen.
          Intent intent = new Intent(PayOrderActivity.this, FeedbackActivity.class);
          intent.putExtra("orderId", response.orderId);
          intent.putExtra("offline_pay", true);
          startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_FEEDBACK);
          setActionButtonEnabled(true);
        }

        @Override public void onError(@NonNull ErrorREST error) {
          hideLoading();
          Toast.makeText(PayOrderActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
          setActionButtonEnabled(true);
        }
      });
    });
    dialog.setNegativeButton(getString(R.string.cancel), (dialog1, which) -> dialog1.dismiss());
    dialog.create().show();
  }

  /**
   * Confirms and then pays with the selected method, or with the membership balance when its brand
   * is "snappy".
   */
  private void doInAppPay() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setMessage(getString(R.string.pay_for_bill)).setTitle(getString(R.string.ready_to_pay));
    dialog.setPositiveButton(getString(R.string.confirm), (dialog12, which) -> {
      // paying
      setActionButtonEnabled(false);
      dialog12.dismiss();
      showLoading();
      PayREST payRest = getPayRest();
      order.payOrder(this, payRest, new SnappyRequestCallback<PayResponseREST>() {
        @Override public void onSuccess(@Nullable PayResponseREST response, @Nullable Header[] headers, int statusCode) {
          hideLoading();
          // Here the buttons are enabled again before the response is checked, so the user can
          // retry after a null response.
          setActionButtonEnabled(true);
          if (response == null) {
            Toast.makeText(getApplication(), R.string.error_general, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(PayOrderActivity.this, FeedbackActivity.class);
          intent.putExtra("orderId", response.orderId);
          startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_FEEDBACK);
          overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }

        @Override public void onError(@NonNull ErrorREST error) {
          hideLoading();
          setActionButtonEnabled(true);
          Toast.makeText(getApplication(), error.getMessage(), Toast.LENGTH_LONG).show();
        }
      });

    });
    dialog.setNegativeButton(getString(R.string.cancel), (dialog13, which) -> dialog13.dismiss());
    dialog.create().show();
  }

}

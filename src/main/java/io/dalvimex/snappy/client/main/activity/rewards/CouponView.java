/*
 * Renders a coupon in one of two forms. A store coupon shows its rule descriptions and eligibility
 * colouring. A coupon already in the cart shows separate eligible and ineligible rule lists plus
 * its configured order item. showDetails toggles the description line, and each setData call
 * replaces the click listener. Eligible coupons and cart coupons report to the CouponViewListener,
 * while a tap on an ineligible store coupon opens an error dialog instead.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.StoreEligibilityRuleResult;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

/**
 * Displays a coupon eligible for use in a store.
 */
public class CouponView extends ConstraintLayout {
    private boolean showDetails = false;

    /**
     * These child views are cached once by init. itemIneligibility is filled only by the cart
     * form.
     */
    private ImageView itemIcon;
    private TextView itemName;
    private TextView itemDetails;
    private TextView itemEligibility;
    private TextView itemIneligibility;
    private LinearLayout orderItemContainer;
    private CouponViewListener listener;

    public CouponView(Context context) {
        super(context);
        init(context);
    }

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CouponView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * inflate adds the layout into this view, so the findViewById calls that follow search its
     * children.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_coupon_item, this);

        itemIcon = findViewById(R.id.coupon_icon);
        itemName = findViewById(R.id.coupon_name);
        itemDetails = findViewById(R.id.coupon_details);
        itemEligibility = findViewById(R.id.coupon_eligibility);
        itemIneligibility = findViewById(R.id.coupon_ineligibility);
        orderItemContainer = findViewById(R.id.order_item_container);
    }

    public void setListener(@Nullable CouponViewListener listener) {
        this.listener = listener;
    }

    public void showDetails(boolean showDetails) {
        this.showDetails = showDetails;

        // Lifts any line limit on the name, whether the details are shown or hidden.
        itemName.setMaxLines(Integer.MAX_VALUE);

        if (showDetails) {
            itemDetails.setVisibility(View.VISIBLE);
        } else {
            itemDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Sets data for the given coupon.  The coupon can be eligible or ineligible.
     *
     * @param couponREST Represents a coupon in the current store.
     */
    public void setData(@NonNull StoreCouponREST couponREST) {
        // An empty URL clears the icon, so a reused row doesn't keep the previous coupon's image.
        if (!TextUtils.isEmpty(couponREST.imageUrl)) {
            ImageLoader.loadImage(getContext(), itemIcon, couponREST.imageUrl, 0);
        } else {
            itemIcon.setImageDrawable(null);
        }
        itemName.setText(couponREST.name);
        itemDetails.setText(couponREST.description);

        // Every rule description ends with a newline, including the last one, so rules "A" and "B"
        // give "A\nB\n". Visibility is not touched in this form, unlike in the cart form.
        StringBuilder sb = new StringBuilder();
        for (String ruleDescription : couponREST.getRuleDescriptions()) {
            sb.append(ruleDescription);
            sb.append('\n');
        }

        itemEligibility.setText(sb.toString());

        // Styles and behavior are different if eligible or ineligible.
        if (couponREST.isEligible()) {
            itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));
            // Each setData replaces the previous click listener. The listener field is read at
            // click time, so setListener may come before or after binding.
            setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onCouponSelected(couponREST);
                }
            });

        } else {
            itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            setOnClickListener((v) -> {
                // Ineligible coupons never reach the listener; a tap only opens a dismissible
                // dialog saying the coupon can't be used.
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.error_coupon_use)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            });
        }

        // The order item container is used only by the cart form.
        orderItemContainer.setVisibility(View.GONE);
    }

    /**
     * Sets data for a OrderCouponItem in the cart, including its eligibility rules and configured order item.
     *
     * @param couponItem Contains a coupon applied to an order.
     */
    public void setData(@NonNull OrderCouponItem couponItem) {
        if (!TextUtils.isEmpty(couponItem.imageUrl)) {
            ImageLoader.loadImage(getContext(), itemIcon, couponItem.imageUrl, 0);
        } else {
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(couponItem.name);
        itemDetails.setText(couponItem.description);

        StringBuilder eligibleRuleLabel = new StringBuilder();
        StringBuilder ineligibleRuleLabel = new StringBuilder();
        // Example: rules (eligible, shown), (eligible, not shown) and (ineligible) put the first
        // in the eligible label, skip the second and put the third in the ineligible label.
        // Without a ruleResult both labels stay empty and hidden.
        if (couponItem.ruleResult != null) {
            for (StoreEligibilityRuleResult ruleResult : couponItem.ruleResult.ruleResults) {
                // If the coupon is eligible and if the rule result should show...
                if (ruleResult.isEligible && ruleResult.showRuleDescriptionIfEligible) {
                    eligibleRuleLabel.append(ruleResult.description).append('\n');
                } else if (!ruleResult.isEligible) {
                    ineligibleRuleLabel.append(ruleResult.description).append('\n');
                }
            }
        }

        if (eligibleRuleLabel.length() == 0) {
            itemEligibility.setVisibility(View.GONE);
        } else {
            itemEligibility.setVisibility(View.VISIBLE);
            itemEligibility.setText(eligibleRuleLabel.toString());
        }

        if (ineligibleRuleLabel.length() == 0) {
            itemIneligibility.setVisibility(View.GONE);
        } else {
            itemIneligibility.setVisibility(View.VISIBLE);
            itemIneligibility.setText(ineligibleRuleLabel.toString());
        }

        // OrderCouponItems in cart are shown as eligible and notify the listener on click.
        itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));
        setOnClickListener((v) -> {
            if (listener != null) {
                listener.onCouponSelected(couponItem);
            }
        });

        // Cleared first so that binding the view again doesn't stack order item views.
        orderItemContainer.removeAllViews();
        // The order item appears only when it has child items. The current store's locale, or the
        // device default when there is no store, is handed to OrderItemView.
        if (couponItem.orderItem != null && !couponItem.orderItem.getChildItemList().isEmpty()) {
            orderItemContainer.setVisibility(View.VISIBLE);
            StoreREST storeREST = SnappySingleton.getStore();
            Locale locale = Locale.getDefault();
            if (storeREST != null) {
                locale = Utils.getLocaleFromString(storeREST.locale);
            }

            OrderItemView orderItemView = new OrderItemView(getContext());
            orderItemView.setData(couponItem.orderItem, null, locale, false);
            orderItemContainer.addView(orderItemView);
        } else {
            orderItemContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Receives either a StoreCouponREST or an OrderCouponItem, depending on which setData bound
     * the view.
     */
    public interface CouponViewListener {
        void onCouponSelected(@NonNull Object couponObject);
    }
}

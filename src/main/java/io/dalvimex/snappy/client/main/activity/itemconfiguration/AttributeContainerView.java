/*
 * Shows one configurable attribute of a menu item as a titled group of toggle buttons, one per
 * value, and keeps the order-side attribute in step with the selection. The constructor builds the
 * buttons, registers itself as the toggle group's listener, replays stored or default selections
 * and validates once. Each select or deselect callback edits itemAttribute.attrValueList and then
 * calls validate. validate checks the number of chosen values against the attribute's minimum and
 * maximum, stores any message in error, redraws the indicator and reports to the listener. The
 * hosting screen sets listener after construction and reads error directly.
 */
package io.dalvimex.snappy.client.main.activity.itemconfiguration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.order.OrderItemAttributeValue;
import io.dalvimex.snappy.util.SnappyToggleButton;
import io.dalvimex.snappy.util.SnappyToggleGroup;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class AttributeContainerView extends LinearLayout implements SnappyToggleGroup.SnappyToggleGroupListener<MenuAttributeValue> {

    /**
     * Menu definition that supplies the values, cardinality limits, pricing flag and title text;
     * this view only reads it.
     */
    @NonNull MenuAttribute attribute;
    /**
     * Order-side record whose attrValueList the selection callbacks edit in place, so whoever
     * holds this object sees every change.
     */
    @NonNull OrderItemAttribute itemAttribute;
    /**
     * Told the outcome of every validate call; it is always null while the constructor runs, so
     * the constructor's own validation reports to nobody.
     */
    @Nullable AttributeContainerViewListener listener;
    /**
     * Message of the last failed validation, or null when the selection count is within limits;
     * the hosting screen reads it directly.
     */
    @Nullable String error;

    public AttributeContainerView(@NonNull Context context, @NonNull MenuAttribute attribute, @NonNull OrderItemAttribute itemAttribute) {
        super(context);

        this.attribute = attribute;
        this.itemAttribute = itemAttribute;

        // Inflates into this view itself, so the findViewById calls below search the inflated
        // children.
        inflate(getContext(), R.layout.order_configuration_option_set, this);

        TextView label = findViewById(R.id.order_configuration_option_set_label);
        label.setText(getTitle());

        requiredIndicator = findViewById(R.id.required_indicator);
        // Initial indicator state only; validate at the end of the constructor redraws it through
        // updateRequiredIndicator anyway.
        if(attribute.isMandatory()) {
            requiredIndicator.setVisibility(VISIBLE);
        } else {
            requiredIndicator.setText(context.getString(R.string.attention));
            requiredIndicator.setVisibility(INVISIBLE);
        }

        LinearLayout linearLayoutGroup = findViewById(R.id.order_configuration_option_set_group);

        List<SnappyToggleButton<MenuAttributeValue>> optionViews = new ArrayList<>();
        for(int i = 0; i < attribute.values.length; i++) {
            MenuAttributeValue value = attribute.values[i];

            CharSequence displayText = value.value;
            // For priced attributes the price is appended after " - "; a value with no price array
            // is formatted with the range {0.0, null}.
            if(attribute.priceable) {
                Double[] priceRange = value.getPrice(Utils.isMember(context));
                if(priceRange == null)
                    displayText = UIUtils.getFormattedPriceString(displayText + " - ", new Double[]{0.0, null});
                else
                    displayText = UIUtils.getFormattedPriceString(displayText + " - ", priceRange);
            }

            SnappyToggleButton button = new SnappyToggleButton<>(getContext(), displayText, !attribute.isSelectExactlyOne());
            button.setData(value);
            // Each button fills the group's width and uses the padding dimension as its margin on
            // all four sides.
            LayoutParams linearLayoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = (int) getResources().getDimension(R.dimen.padding);
            linearLayoutParams.setMargins(margin, margin, margin, margin);
            linearLayoutGroup.addView(button, linearLayoutParams);
            optionViews.add(button);
        }

        // attribute.isMultiple() tells the group whether several buttons may be on at once; the
        // listener is registered before the loop so any selection events the clicks below raise go
        // to onButtonSelected.
        SnappyToggleGroup<MenuAttributeValue> toggleGroup = new SnappyToggleGroup<>(attribute.isMultiple(), optionViews);
        toggleGroup.setListener(this);
        for(SnappyToggleButton<MenuAttributeValue> button : optionViews) {
            MenuAttributeValue data = button.getData();
            if(data == null) continue;

            // Values whose codes itemAttribute already holds are clicked to restore that earlier
            // choice.
            if(itemAttribute.hasAttributeValueByCode(data.code)) {
                button.callOnClick();
                continue;
            }

            // If we're mandatory and nothing is chosen yet, preselect the values marked as default
            if(attribute.isMandatory() && data.selected && itemAttribute.attrValueList.isEmpty()) {
                button.callOnClick();
            }
        }

        validate();
    }

    @Override
    public void onButtonSelected(SnappyToggleButton<MenuAttributeValue> button) {
        MenuAttributeValue data = button.getData();
        if(data == null) return;

        // Multi-select adds the value only when its code is absent, so a repeated event can't
        // store a duplicate; single-select clears first, so the list holds at most one value.
        if(attribute.isMultiple()) {
            if(!itemAttribute.hasAttributeValueByCode(data.code)) {
                itemAttribute.attrValueList.add(new OrderItemAttributeValue(data));
            }
        } else {
            itemAttribute.attrValueList.clear();
            itemAttribute.attrValueList.add(new OrderItemAttributeValue(data));
        }

        validate();
    }

    @Override
    public void onButtonDeselected(SnappyToggleButton<MenuAttributeValue> button) {
        MenuAttributeValue data = button.getData();
        if(data == null) return;

        // Removes by code and revalidates, which can raise a minimum error, e.g. dropping to 1
        // chosen value when 2 are required.
        itemAttribute.removeAttributeByCode(data.code);
        validate();
    }

    /**
     * Label beside the title that shows the required or attention text or the current error; the
     * constructor assigns it before any call to updateRequiredIndicator.
     */
    TextView requiredIndicator;

    /**
     * An error is always shown, with the error colour. Otherwise a mandatory attribute shows the
     * required text, and an optional one is set to INVISIBLE, which keeps its space in the layout;
     * both use the ok colour.
     */
    private void updateRequiredIndicator() {
        if(error != null) {
            requiredIndicator.setVisibility(VISIBLE);
            requiredIndicator.setText(error);
            requiredIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeError));
        } else {
            if(attribute.isMandatory()) {
                requiredIndicator.setText(getContext().getString(R.string.required));
                requiredIndicator.setVisibility(VISIBLE);
            } else {
                requiredIndicator.setText(getContext().getString(R.string.attention));
                requiredIndicator.setVisibility(INVISIBLE);
            }

            requiredIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ok_color));
        }
    }

    /**
     * Have this class validate itself and update its required indicator.
     */
    public void validate() {
        // A minimum of 0 or less disables this check. The minimum is checked first and returns
        // early, so only one error is reported at a time. With minCardinality 1 the plain required
        // text is used; otherwise the message gets the shortfall, e.g. minimum 3 with 1 chosen
        // gives need = 2.
        if(attribute.minCardinality > 0 && itemAttribute.attrValueList.size() < attribute.minCardinality) {
            if(attribute.minCardinality == 1) {
                error = getContext().getString(R.string.required);
            } else {
                int need = attribute.minCardinality - itemAttribute.attrValueList.size();
                error = getContext().getString(R.string.order_item_attribute_min_not_met, need);
            }

            updateRequiredIndicator();
            if(listener != null)
                listener.onValidate(error);
            return;
        }

        // A maximum of 0 or less means no upper limit. The message gets the excess, e.g. maximum 2
        // with 4 chosen gives 2.
        if(attribute.maxCardinality > 0 && itemAttribute.attrValueList.size() > attribute.maxCardinality) {
            int current = itemAttribute.attrValueList.size() - attribute.maxCardinality;
            error = getContext().getString(R.string.order_item_attribute_max_exceeded, current);

            updateRequiredIndicator();
            if(listener != null)
                listener.onValidate(error);
            return;
        }

        // Within limits: error is cleared and the listener is told null.
        error = null;
        updateRequiredIndicator();
        if(listener != null)
            listener.onValidate(null);
    }

    @NonNull
    private Spannable getTitle() {
        // An explicit description wins; otherwise multi-select attributes get text built from
        // their limits, and single-select ones get no description, leaving the name alone.
        String description = null;
        if(!TextUtils.isEmpty(attribute.description))
            description = attribute.description;
        else if(attribute.minCardinality > 0 && attribute.isMultiple()) {
            // Equal limits give the exact-count text, e.g. 2 and 2; because min is positive in
            // this branch, equality also implies a positive max.
            if(attribute.minCardinality == attribute.maxCardinality) {
                description = String.format(getContext().getString(R.string.order_config_select_exact), attribute.minCardinality);
            } else if (attribute.maxCardinality > 0) {
                description = String.format(getContext().getString(R.string.order_config_select_range), attribute.minCardinality, attribute.maxCardinality);
            } else {
                description = String.format(getContext().getString(R.string.order_config_select_minimum), attribute.minCardinality);
            }
        } else if(attribute.isMultiple()) {
            if(attribute.maxCardinality > 0) {
                description = String.format(getContext().getString(R.string.order_config_select_up_to), attribute.maxCardinality);
            } else {
                description = getContext().getString(R.string.order_config_select_unlimited);
            }
        }

        Spannable spannableString;
        // The name is coloured primary. With a description, the text is name + " - " +
        // description, the last description.length() characters are coloured light gray and the
        // separator stays uncoloured, e.g. "Size - Pick 2" is 13 long, so the gray span runs from
        // 7 to 13.
        if(description == null) {
            spannableString = new SpannableString(attribute.name);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemePrimary)), 0, attribute.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String text = attribute.name + " - " + description;
            spannableString = new SpannableString(text);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemePrimary)), 0, attribute.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeLightGray)), text.length() - description.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Implemented by the hosting screen to hear the outcome of each validation: the error text, or
     * null when valid.
     */
    interface AttributeContainerViewListener {
        void onValidate(@Nullable String error);
    }

}

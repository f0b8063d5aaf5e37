/*
 * Renders one slot of a configurable relation as a titled list of selectable menu items, and keeps
 * the chosen item in the parent order item's child list at instanceIndex. The constructor builds
 * one toggle button for each item code the store can resolve and joins the buttons in a toggle
 * group that reports back to this view. It then clicks the button matching the slot's current item
 * so a stored choice reappears. Selecting writes a new OrderItem into the slot. Deselecting clears
 * it unless the relation is mandatory. Each change runs validate, which sets the error, refreshes
 * the indicator and notifies the listener.
 */
package io.dalvimex.snappy.client.main.activity.itemconfiguration;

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
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyToggleButton;
import io.dalvimex.snappy.util.SnappyToggleGroup;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

// UI container for a relation. All item access in this class should be unchecked and will throw NPE if null.
public class RelationContainerView extends LinearLayout implements SnappyToggleGroup.SnappyToggleGroupListener<MenuItem> {
    /**
     * Source of the title, the item codes and an optional fixed price that then applies to every
     * option.
     */
    @NonNull ConfigurableRelation relation;
    /**
     * Parent order item whose child list holds one slot per relation instance. This view reads and
     * writes only the slot at instanceIndex, so the list must already be long enough for that
     * index.
     */
    @NonNull OrderItem itemRelation;
    String langCode;
    int instanceIndex;

    /**
     * When true, an empty slot is an error, and deselecting an option does not clear the slot.
     */
    boolean mandatory;
    @Nullable AttributeContainerView.AttributeContainerViewListener listener;

    TextView requiredIndicator;
    /**
     * Text shown in the indicator when validation fails; null means the slot is valid.
     */
    @Nullable String error;

    public RelationContainerView(@NonNull Context context, @NonNull ConfigurableRelation relation, @NonNull StoreREST store, @NonNull OrderItem itemRelation, int instanceIndex, String langCode, boolean mandatory) {
        super(context);
        this.relation = relation;
        this.itemRelation = itemRelation;
        this.langCode = langCode;
        this.instanceIndex = instanceIndex;
        this.mandatory = mandatory;

        inflate(getContext(), R.layout.order_configuration_option_set, this);

        TextView title = findViewById(R.id.order_configuration_option_set_label);
        title.setText(getTitle());

        requiredIndicator = findViewById(R.id.required_indicator);

        // Same starting state that updateRequiredIndicator restores when there is no error.
        if (mandatory) {
            requiredIndicator.setVisibility(VISIBLE);
        } else {
            requiredIndicator.setText(context.getString(R.string.attention));
            requiredIndicator.setVisibility(INVISIBLE); // Optional is default
        }

        LinearLayout optionSetGroup = findViewById(R.id.order_configuration_option_set_group);
        List<SnappyToggleButton<MenuItem>> options = new ArrayList<>();

        List<String> relationItemList = relation.getItemCodes(store);
        for (int i = 0; i < relationItemList.size(); i++) {
            String code = relationItemList.get(i);
            MenuItem item = store.getItemByCode(code);
            // Codes the store cannot resolve are skipped, so there can be fewer buttons than
            // codes.
            if (item == null) continue;
            String name = item.name;

            Spannable titlePrice;
            // A relation-level price replaces each item's own price and is passed as a two-element
            // array whose second slot is null. Otherwise the item's price array depends on whether
            // the user is a member.
            if (relation.hasPrice()) {
                double price = relation.getPrice();
                titlePrice = UIUtils.getFormattedPriceString(name + " - ", new Double[]{price, null});
            } else { // Use item price
                Double[] price = item.getPrice(Utils.isMember(context));
                titlePrice = UIUtils.getFormattedPriceString(name + " - ", price);
            }

            SnappyToggleButton<MenuItem> description = new SnappyToggleButton<>(getContext(), titlePrice, !mandatory);
            description.setData(item);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            int padding = (int) getResources().getDimension(R.dimen.padding);
            layoutParams.setMargins(padding, padding, padding, padding);

            optionSetGroup.addView(description, layoutParams);
            options.add(description);
        }
        // Attaching this view as the group's listener is what turns button clicks into writes to
        // the order slot.
        new SnappyToggleGroup<MenuItem>(false, options).setListener(this);

        // Mimic user selection
        for (SnappyToggleButton<MenuItem> button : options) {
            MenuItem item = button.getData();
            // An empty (null) slot restores no selection.
            OrderItem slot = itemRelation.getChildItemList().get(instanceIndex);
            if (item != null && slot != null && slot.getCode().equals(item.code)) {
                button.callOnClick();
            }
        }

        // Runs even when no button matched, so a mandatory relation with an empty slot shows its
        // error right away.
        validate();
    }

    @Override
    public void onButtonSelected(SnappyToggleButton<MenuItem> button) {
        MenuItem item = button.getData();
        if (item == null) return;

        // The old OrderItem in the slot is replaced, not updated, so the slot holds quantity 1 of
        // the newly chosen item.
        itemRelation.getChildItemList().set(instanceIndex, new OrderItem(item, 1));
        validate();
    }

    @Override
    public void onButtonDeselected(SnappyToggleButton<MenuItem> button) {
        // For a mandatory relation, deselecting never empties the slot; the last choice stays.
        if (mandatory) return;

        MenuItem item = button.getData();
        if (item == null) return;

        itemRelation.getChildItemList().set(instanceIndex, null);
        validate();
    }

    private void updateRequiredIndicator() {
        // The error state overrides the text, visibility and background; the else branch restores
        // all three.
        if (error != null) {
            requiredIndicator.setVisibility(VISIBLE);
            requiredIndicator.setText(error);
            requiredIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeError));
        } else {
            // Necessary to set general indicator
            if (mandatory) {
                requiredIndicator.setText(getContext().getString(R.string.required));
                requiredIndicator.setVisibility(VISIBLE);
            } else {
                requiredIndicator.setText(getContext().getString(R.string.attention));
                requiredIndicator.setVisibility(INVISIBLE); // Optional is default
            }
            requiredIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ok_color));
        }
    }

    public void validate() {
        if (mandatory) {
            // Only an empty slot fails. For example, a mandatory relation at instanceIndex 0 with
            // child list [null] gets the required message, while an optional relation always ends
            // with error null.
            if (itemRelation.getChildItemList().get(instanceIndex) == null) {
                error = getContext().getString(R.string.required);
                updateRequiredIndicator();
                if (listener != null) listener.onValidate(error);
                return;
            }
        }

        error = null; // We tested all aspects of the relation
        updateRequiredIndicator();
        // The listener is notified on success too, and receives null.
        if (listener != null) listener.onValidate(error);
    }

    @NonNull
    private Spannable getTitle() {
        String descriptionText = null;
        // A null or empty description gives a title with the name only.
        if (!TextUtils.isEmpty(relation.getDescription(langCode))) {
            descriptionText = relation.getDescription(langCode);
        }

        String nameText = relation.getName(langCode);

        // When the relation needs more than one instance, the 1-based number tells the instances
        // apart. For example, "Drink" with instanceIndex 1 becomes "Drink #2".
        if (relation.getMinCardinality() > 1) {
            // Support cardinality > 1 for item relations
            nameText = nameText + " #" + (instanceIndex + 1);
        }

        Spannable titleSpan;
        if (descriptionText == null) {
            titleSpan = new SpannableString(nameText);
            ForegroundColorSpan primaryThemeColor = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemePrimary));
            titleSpan.setSpan(primaryThemeColor, 0, nameText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String fullText = nameText + " - " + descriptionText;
            titleSpan = new SpannableString(fullText);
            ForegroundColorSpan primaryThemeColor = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemePrimary));
            titleSpan.setSpan(primaryThemeColor, 0, nameText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan grayThemeColor = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeLightGray));
            // The gray span starts after the three-character separator. Name "Drink" and
            // description "Ice" give "Drink - Ice", with the primary color on 0 to 5 and gray on 8
            // to 11.
            titleSpan.setSpan(grayThemeColor, nameText.length() + 3, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return titleSpan;
    }
}

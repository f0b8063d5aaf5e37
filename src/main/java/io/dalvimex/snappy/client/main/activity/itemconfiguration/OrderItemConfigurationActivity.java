/*
 * Configures one item of an order tree on a screen that is chained into a series of screens
 * walking every item that needs configuration. Each instance reads the root item from its Intent
 * and edits either the root or the child named by the first UUID in the queue. It builds an
 * AttributeContainerView for each configurable attribute and a RelationContainerView for each slot
 * of a Scope relation. Every validation report recomputes what is left to configure and enables or
 * disables the action button. Next starts another instance with the same root and the rest of the
 * queue; Done strips empty slots and returns the root, and each screen in the chain passes that
 * result back and finishes.
 */
package io.dalvimex.snappy.client.main.activity.itemconfiguration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.ClientApplication;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.model.menu.CatalogItem;
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuConfigurableItem;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.RelationType;
import io.dalvimex.snappy.client.model.order.OrderConfigurableItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.util.OrderUtils;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OrderItemConfigurationActivity extends AppCompatActivity implements AttributeContainerView.AttributeContainerViewListener {

    /**
     * Queue of item UUIDs still to configure; only onNext sets it, so screens started through
     * getCreateIntent get none and edit the root item.
     */
    private static final String INTENT_CONFIGURE_IDS_KEY = "configIds";
    public static final String INTENT_ORDER_ITEM_KEY = "orderItem";
    private static final String INTENT_MENU_ITEM_KEY = "menuItem";
    private static final String INTENT_EDIT = "edit";
    private static final String INTENT_ALLOW_MULTIPLE = "allowMultiple";
    ClientApplication app;
    SnappyActionBarController actionBarController;
    /**
     * UUIDs left for later screens once this screen's own one is removed; null on the root screen,
     * which the action bar, quantity and button label logic all test.
     */
    ArrayList<String> configUUIDs = null;
    Button actionButton;
    View scrollViewRoot;
    ScrollView scrollView;
    TextView specialRequest;
    StoreREST store;

    /**
     * Whole order tree read from the Intent; Next and Done pass it on.
     */
    OrderConfigurableItem rootOrderItem;
    /**
     * Node this screen edits: the root itself, or the child found inside rootOrderItem by UUID, so
     * edits land inside rootOrderItem.
     */
    OrderConfigurableItem localOrderItem;

    MenuConfigurableItem menuItem; // Menu definition of localOrderItem
    ArrayList<String> localConfigUUIDs = null; // UUIDs of items under localOrderItem that still need configuration

    List<AttributeContainerView> attributeViews = new ArrayList<>();
    List<RelationContainerView> relationViews = new ArrayList<>();
    /**
     * Whether validation passes; the action button stays clickable either way, and onNext and
     * onDone check this flag before acting.
     */
    boolean canNextOrDone = true;
    String langCode;

    /**
     * Builds the Intent for the first screen of a chain; it carries no UUID queue, so the started
     * screen edits item itself.
     */
    @NonNull
    public static Intent getCreateIntent(@NonNull Context context, @NonNull OrderConfigurableItem item, boolean edit, @Nullable CatalogItem menuItem, boolean allowMultiple) {        Intent intent = new Intent(context, OrderItemConfigurationActivity.class);
        intent.putExtra(INTENT_ORDER_ITEM_KEY, item);
        intent.putExtra(INTENT_EDIT, edit);
        intent.putExtra(INTENT_MENU_ITEM_KEY, menuItem);
        intent.putExtra(INTENT_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootOrderItem = getIntent().getParcelableExtra(INTENT_ORDER_ITEM_KEY);
        configUUIDs = getIntent().getStringArrayListExtra(INTENT_CONFIGURE_IDS_KEY);

        // The first queued UUID names the item for this screen; removing it leaves the queue that
        // onNext passes on.
        if(configUUIDs != null) {
            localOrderItem = rootOrderItem.findChildByUUID(configUUIDs.get(0));

            if(localOrderItem == null) {
                Log.e("Order Config", "Couldn't find child order item under root order item with the given uuid");
                return;
            }

            configUUIDs.remove(0);
        } else {
            localOrderItem = rootOrderItem;
        }

        setContentView(R.layout.activity_order_configuration_main);

        app = (ClientApplication) getApplicationContext();

        scrollView = findViewById(R.id.order_configuration_scroll_view);
        actionButton = findViewById(R.id.order_configuration_action_button);
        actionButton.setOnClickListener(v -> onAction());

        actionBarController = new SnappyActionBarController(this);
        actionBarController.setCancelClickListener(v -> onCancel());
        actionBarController.setPreviousClickListener(v -> onPrev());
        // Cancel shows only on the root screen and Previous only on queued child screens.
        actionBarController.setCancelVisibility(configUUIDs != null ? View.GONE : View.VISIBLE);
        actionBarController.setPreviousVisibility(configUUIDs != null ? View.VISIBLE : View.GONE);
        actionBarController.setTitle(localOrderItem.getName());
        actionBarController.setNextVisibility(View.GONE);
        actionBarController.setDoneVisibility(View.GONE);

        scrollViewRoot = findViewById(R.id.order_configuration_root);
        // Returns false so the touch still gets its normal handling after the keyboard is hidden.
        scrollViewRoot.setOnTouchListener((v, event) -> {
            UIUtils.hideKeyboard(OrderItemConfigurationActivity.this);
            return false;
        });

        // Quantity is only shown for the root item and only when multiples are allowed
        View qtyView = findViewById(R.id.order_configuration_qty_container);
        // INTENT_ALLOW_MULTIPLE defaults to true when absent; onNext never sets it, but child
        // screens already fail the first test.
        if(configUUIDs == null && getIntent().getBooleanExtra(INTENT_ALLOW_MULTIPLE, true)) {
            qtyView.setVisibility(View.VISIBLE);

            AddRemoveItemView addRemoveItemView = findViewById(R.id.order_configuration_add_remove_view);
            addRemoveItemView.setCount(localOrderItem.getQuantity());
            addRemoveItemView.setMinCount(1);
            addRemoveItemView.setAddRemoveListener(new AddRemoveItemView.AddRemoveItemListener() {
                @Override
                public void onAdd(@NonNull  AddRemoveItemView view) {
                    localOrderItem.setQuantity(localOrderItem.getQuantity() + 1);
                    view.setCount(localOrderItem.getQuantity());
                }

                @Override
                public void onRemove(@NonNull AddRemoveItemView view) {
                    localOrderItem.setQuantity(localOrderItem.getQuantity() - 1);
                    view.setCount(localOrderItem.getQuantity());
                }
            });
        } else {
            qtyView.setVisibility(View.GONE);
        }

        specialRequest = findViewById(R.id.order_configuration_additional_requests_text);
        specialRequest.setText(localOrderItem.getSpecialRequest());

        LinearLayout linearLayout = findViewById(R.id.order_configuration_place_holder_ll);

        store = SnappySingleton.getStore();
        if(store == null) {
            Log.e("Order Configuration", "Unexpected error, store is null");
            Toast.makeText(this, R.string.error_general, Toast.LENGTH_LONG).show();
            return;
        }
        langCode = SnappySingleton.getLanguageCodeForStore(this, store.getStoreId(), true);

        // A menu item given in the Intent is used first; onNext never passes one, so later screens
        // always look the item up by code in the store.
        CatalogItem catalogItem = getIntent().getParcelableExtra(INTENT_MENU_ITEM_KEY);
        if(catalogItem == null) {
            MenuItem item = store.getItemByCode(localOrderItem.getCode());
            if(item == null) {
                Log.e("Order Configuration", "Unexpected error, item code wasn't found");
                return;
            }

            menuItem = item;
        } else {
            menuItem = catalogItem;
        }

        if (menuItem.getAttributes() != null && menuItem.getAttributes().Configurable != null) {
            for (MenuAttribute attribute : menuItem.getAttributes().Configurable) {
                // Reuses the attribute already on the order item so earlier choices are kept; an
                // absent one is created and attached before its view is built.
                OrderItemAttribute itemAttribute = localOrderItem.findAttributeByCode(attribute.code);
                if (itemAttribute == null) {
                    itemAttribute = new OrderItemAttribute(attribute.code, attribute.name);
                    localOrderItem.addAttribute(itemAttribute);
                }

                addAttributeContainerView(attribute, itemAttribute, linearLayout);
            }
        }

        Collection<? extends ConfigurableRelation> relations = menuItem.getRelations();
        if(relations != null) {
            for (ConfigurableRelation relation : relations) {
                // Only Scope relations get configuration slots; other relation types are skipped.
                if (relation.getType() != RelationType.Scope)
                    continue;

                // Same find-or-create pattern as attributes; processRelationContainer fills the
                // child list of this OrderItem.
                OrderItem item = localOrderItem.findRelationByCode(relation.getCode());
                if(item == null) {
                    item = new OrderItem(relation.getCode(), relation.getName(langCode), true);
                    localOrderItem.addChild(item);
                }

                processRelationContainer(relation, item, linearLayout);
            }
        }

        // Each view validated in its constructor before its listener was set. This call gathers
        // those errors, works out what still needs configuring and sets the action button state.
        onValidate(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        UIUtils.hideKeyboard(this);
    }

    /**
     * Recomputes localConfigUUIDs, the items below localOrderItem that still need configuring, and
     * picks the label: Next when that list plus the queue is non-empty (e.g. 0 local and 2
     * queued); otherwise Done when editing, else Add to cart.
     */
    private void updateActivityTree() {
        localConfigUUIDs = new ArrayList<>();
        OrderUtils.findConfigurableItems(store, localOrderItem, menuItem, localConfigUUIDs, false, true);

        if(localConfigUUIDs.size() + (configUUIDs == null ? 0 : configUUIDs.size()) > 0) {
            actionButton.setText(R.string.next);
        } else {
            if(getIntent().getBooleanExtra(INTENT_EDIT, false)) {
                actionButton.setText(R.string.done);
            } else {
                actionButton.setText(R.string.add_to_cart);
            }
        }
    }

    /**
     * Copies the special request text into the order item; called before every Next, Previous and
     * Done.
     */
    private void doSave() {
        localOrderItem.setSpecialRequest(specialRequest.getText().toString());
    }

    private void onCancel() {
        finish();
    }

    private void onAction() {
        // The label set by updateActivityTree is the only record of which action applies, so that
        // label and this comparison must stay in step.
        if(actionButton.getText().toString().equals(getString(R.string.next))) {
            onNext();
        } else {
            onDone();
        }
    }

    private void onNext() {
        if(!canNextOrDone) {
            scrollToFirstError();
            return;
        }

        doSave();

        Intent intent = new Intent(this, OrderItemConfigurationActivity.class);
        intent.putExtra(INTENT_ORDER_ITEM_KEY, rootOrderItem);
        intent.putExtra(INTENT_EDIT, getIntent().getBooleanExtra(INTENT_EDIT, false));

        // This item's own pending UUIDs go first and the older queue after, so children are
        // configured before queued siblings: local [a, b] and queue [c] give [a, b, c], and the
        // next screen edits a and passes on [b, c].
        ArrayList<String> allConfigUUIDs = new ArrayList<>(localConfigUUIDs);
        if(configUUIDs != null) allConfigUUIDs.addAll(configUUIDs);
        intent.putStringArrayListExtra(INTENT_CONFIGURE_IDS_KEY, allConfigUUIDs);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION);
    }

    private void onPrev() {
        doSave();
        // An empty but non-null Intent makes the previous screen stay open; see onActivityResult.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onValidate(@Nullable String error) {
        // Runs on every report, because a changed selection can change which items still need
        // configuring.
        updateActivityTree();
        if(error != null) {
            setActionButtonEnabled(false);
        } else {
            // A valid report from one view is not enough: the stored error of every view is
            // checked, and any one disables the button.
            for(AttributeContainerView view : attributeViews) {
                if(view.error != null) {
                    setActionButtonEnabled(false);
                    return;
                }
            }

            for(RelationContainerView view : relationViews) {
                if(view.error != null) {
                    setActionButtonEnabled(false);
                    return;
                }
            }

            setActionButtonEnabled(true);
        }
    }

    private void setActionButtonEnabled(boolean enabled) {
        this.canNextOrDone = enabled;

        if(enabled) {
            actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_background));
        } else {
            actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.disabled_color));
        }
    }

    /**
     * Only attribute views are searched; the top of the first one holding an error is read now and
     * the scroll is posted to the main thread's queue.
     */
    private void scrollToFirstError() {
        for(AttributeContainerView attributeContainerView: attributeViews) {
            if(attributeContainerView.error != null) {
                final int y = attributeContainerView.getTop();
                new Handler().post(() -> scrollView.smoothScrollTo(0, y));
                return;
            }
        }
    }

    private void onDone() {
        if(!canNextOrDone) {
            scrollToFirstError();
            return;
        }

        doSave();
        // Empty slots are removed from the whole tree before the root is returned as the result.
        dropEmptySlots(rootOrderItem);

        Intent intent = new Intent();
        intent.putExtra(INTENT_ORDER_ITEM_KEY, rootOrderItem);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Removes the empty slots of optional relation instances from the whole tree, so only chosen
     * items leave the configuration.
     */
    private static void dropEmptySlots(OrderConfigurableItem item) {
        // removeAll with a singleton null removes every null entry, so the recursion below never
        // gets a null child.
        item.getChildItemList().removeAll(Collections.singleton(null));
        for(OrderItem child : item.getChildItemList()) {
            dropEmptySlots(child);
        }
    }

    private View addAttributeContainerView(MenuAttribute attribute, OrderItemAttribute orderItemAttribute, ViewGroup parent) {
        // The listener is set only after construction, so the constructor's validation is
        // collected by the final onValidate call in onCreate; the list feeds the error scans.
        AttributeContainerView attributeContainerView = new AttributeContainerView(this, attribute, orderItemAttribute);
        attributeContainerView.listener = this;

        parent.addView(attributeContainerView);
        attributeViews.add(attributeContainerView);
        return attributeContainerView;
    }

    private void processRelationContainer(ConfigurableRelation relation, OrderItem orderItem, LinearLayout linearLayout) {
        // Pads the relation's children and then builds one view per slot, for indexes 0 to max
        // cardinality minus 1.
        List<OrderItem> allChildren = orderItem.getChildItemList();

        // Do we need to auto-add items to satisfy min amount?
        if(allChildren.size() < relation.getMinCardinality()) {
            // Required instances that are absent are filled with the relation's first item code,
            // and amtToAdd is fixed before the loop, e.g. minimum 2 with 0 children adds two
            // items. If that code isn't in the store, the relation gets no views at all.
            MenuItem menuItem = store.getItemByCode(relation.getItemCodes(store).get(0));
            if(menuItem == null) {
                Log.e("Order Configuration", "Unable to find menu item of code " + relation.getItemCodes(store).get(0));
                return;
            }

            int amtToAdd = relation.getMinCardinality() - allChildren.size();
            for(int i = 0; i < amtToAdd; i++) {
                orderItem.addChild(new OrderItem(menuItem, 0));
            }
        }

        // Instances past the minimum start as empty (null) slots until the user picks an item
        while(allChildren.size() < relation.getMaxCardinality()) {
            // E.g. min 1, max 3 and one child leaves two null slots; when max is at or below the
            // child count, nothing is added.
            allChildren.add(null);
        }

        // Add configuration views
        for(int i = 0; i < relation.getMaxCardinality(); i++) {
            // Slots below the minimum are marked required, e.g. with min 1 and max 3 slot 0 is
            // required and slots 1 and 2 are optional.
            addRelationContainerView(i, relation, orderItem, linearLayout, i < relation.getMinCardinality());
        }
    }

    @SuppressLint("SetTextI18n")
    private View addRelationContainerView(int index, ConfigurableRelation relation, OrderItem orderItem, ViewGroup parent, boolean required) {
        // Same pattern as addAttributeContainerView, with the slot index passed to the view.
        RelationContainerView relationView = new RelationContainerView(this, relation, store, orderItem, index, langCode, required);
        relationView.listener = this;
        parent.addView(relationView);
        relationViews.add(relationView);
        return relationView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished chain returns RESULT_OK with the root, which each screen forwards before
        // finishing. A cancel with no data, as from the Back key, finishes this screen too, while
        // the empty Intent from onPrev keeps it open.
        if (requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_ITEM_CONFIGURATION) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            } else if (data == null) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}

/*
 * Tests adding and removing menu items, building on the MenuScreens helpers for opening a menu,
 * showing a group, finding an item row and choosing options. A plain item goes straight into the
 * order from its detail screen. A configured item goes through the configuration screen and comes
 * back priced with its options. Minus on an item with several differently configured copies opens
 * a screen to pick which copy to remove. The order is read from SnappySingleton, and each screen's
 * result is handed back with returnResult so the menu badge and detail count update.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.DeleteOrderItemActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreMenuDetailActivity;
import io.dalvimex.snappy.client.model.order.OrderItem;

public class AddMenuItemTest extends MenuScreens {

    @Test
    public void plainItemFromDetailGoesStraightInMinusRemovesIt() {
        StoreMenuActivity menu = openMenu("Main menu");
        showGroup(menu, "Appetizers");
        StoreMenuDetailActivity detail = openDetail(menu, "Spring Rolls");
        assertEquals("$6.50", text(detail.getWindow().getDecorView(), R.id.menu_detail_price));
        // This item needs no configuration, so one tap adds it and the detail count reads 1.
        click(detail.findViewById(R.id.add_remove_item_add_text_button));
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.add_remove_item_count_label));
        detail.finish();
        // Finishing the detail and returning its result is what refreshes the menu's cart badge.
        returnResult(menu, detail);
        assertEquals("1", badge(menu).getText().toString());
        // The cart and its badge show whole in the action bar.
        View cart = menu.findViewById(R.id.action_bar_store_menu_cart_icon);
        TextView label = (TextView) ((ViewGroup) cart).getChildAt(0);
        assertTrue(cart.getRight() <= ((View) cart.getParent()).getWidth());
        assertTrue(label.getWidth() >= label.getPaint().measureText(label.getText().toString()));
        assertTrue(badge(menu).getWidth() >= badge(menu).getMinWidth());

        // With a single plain copy in the order, the row's minus removes it directly, and the
        // empty order hides the badge.
        click(item(menu, "Spring Rolls").findViewById(R.id.add_remove_item_remove_button));
        assertEquals(0, SnappySingleton.getOrder().getItemCount());
        assertEquals(View.GONE, badge(menu).getVisibility());
    }

    @Test
    public void configuredItemComesBackIntoTheOrderLinePricedWithItsOptions() {
        StoreMenuActivity menu = openMenu("Main menu");
        showGroup(menu, "Mains");
        StoreMenuDetailActivity detail = openDetail(menu, "Classic Burger");
        click(detail.findViewById(R.id.add_remove_item_add_text_button));
        OrderItemConfigurationActivity configuration = next(OrderItemConfigurationActivity.class);
        // Option labels include their price, so choose matches the text as shown on screen.
        choose(configuration, "Bacon - $2.00");
        choose(configuration, "Onion Rings - $2.00");
        // The add button inside the configuration raises the quantity to 2 before the item is
        // confirmed.
        click(configuration.findViewById(R.id.order_configuration_add_remove_view).findViewById(R.id.add_remove_item_add_button));
        click(configuration.findViewById(R.id.order_configuration_action_button));
        returnResult(detail, configuration);
        assertEquals("2", text(detail.getWindow().getDecorView(), R.id.add_remove_item_count_label));
        detail.finish();
        returnResult(menu, detail);
        assertEquals("2", badge(menu).getText().toString());

        OrderItem line = lines().get(0);
        assertEquals(2, line.getQuantity());
        assertEquals("BACON", line.findAttributeByCode("extras").attrValueList.get(0).getCode());
        // Doneness is not chosen here, so MED is the value that was already selected.
        assertEquals("MED", line.findAttributeByCode("doneness").attrValueList.get(0).getCode());
        // Onion Rings is the only side chosen, so it is the first child item of the side relation.
        assertEquals("S320", line.findRelationByCode("side").getChildItemList().get(0).getCode());
        click(menu.findViewById(R.id.action_bar_store_menu_cart_icon));
        ShoppingCartActivity cart = next(ShoppingCartActivity.class);
        // The cart is priced asynchronously, so the total is read only after loading stops.
        until("the cart to be priced", () -> !cart.isBlockLoading());
        // Two burgers with two $2.00 options each: the total must include the options for both
        // copies.
        assertEquals("$38.00", text(cart.getWindow().getDecorView(), R.id.shopping_cart_checkout_amount));
    }

    @Test
    public void minusWithSeveralConfiguredCopiesAsksWhichOne() {
        StoreMenuActivity menu = openMenu("Main menu");
        showGroup(menu, "Mains");
        // Three burgers with different extras become three separate order lines, each counted in
        // the badge.
        addBurger(menu, "Bacon - $2.00");
        addBurger(menu, "Cheddar - $1.50");
        addBurger(menu, "Avocado - $2.50");
        assertEquals("3", badge(menu).getText().toString());

        // With more than one configured copy, minus opens the delete screen instead of choosing a
        // copy itself.
        click(item(menu, "Classic Burger").findViewById(R.id.add_remove_item_remove_button));
        DeleteOrderItemActivity delete = next(DeleteOrderItemActivity.class);
        assertEquals(3, removeFirstCopy(delete));
        returnResult(menu, delete);
        assertEquals("2", badge(menu).getText().toString());

        // The same from the item's detail, whose count follows.
        StoreMenuDetailActivity detail = openDetail(menu, "Classic Burger");
        click(detail.findViewById(R.id.add_remove_item_remove_button));
        delete = next(DeleteOrderItemActivity.class);
        assertEquals(2, removeFirstCopy(delete));
        returnResult(detail, delete);
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.add_remove_item_count_label));
        assertEquals(1, lines().size());
        // The first listed copy was removed each time, which leaves the avocado line.
        assertEquals("AVO", lines().get(0).findAttributeByCode("extras").attrValueList.get(0).getCode());
    }

    /** Removes the first copy listed and confirms; gives the number of copies that were listed. */
    private static int removeFirstCopy(DeleteOrderItemActivity delete) {
        ViewGroup copies = delete.findViewById(R.id.delete_order_item_list);
        int listed = copies.getChildCount();
        click(copies.getChildAt(0).findViewById(R.id.add_remove_item_remove_button));
        click(delete.findViewById(R.id.delete_order_item_confirm));
        return listed;
    }

    /** The item's detail as a tap on its row opens it. */
    private StoreMenuDetailActivity openDetail(StoreMenuActivity menu, String name) {
        click(item(menu, name));
        StoreMenuDetailActivity detail = next(StoreMenuDetailActivity.class);
        assertEquals(name, text(detail.getWindow().getDecorView(), R.id.menu_detail_name));
        return detail;
    }

    private void addBurger(StoreMenuActivity menu, String extra) {
        View row = item(menu, "Classic Burger");
        View add = row.findViewById(R.id.add_remove_item_add_text_button);
        // If the row's text add button is not shown, its plus button is used instead, so the
        // helper works again once the burger is already in the order.
        click(add.isShown() ? add : row.findViewById(R.id.add_remove_item_add_button));
        OrderItemConfigurationActivity configuration = next(OrderItemConfigurationActivity.class);
        choose(configuration, extra);
        click(configuration.findViewById(R.id.order_configuration_action_button));
        returnResult(menu, configuration);
    }

    /**
     * Only the lines of the active sub-order are returned.
     */
    private static List<OrderItem> lines() {
        return SnappySingleton.getOrder().getActiveSubOrder().getOrderItems();
    }
}

package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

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
        StoreMenuDetailActivity detail = openDetail(menu, "A100", "Spring Rolls");
        assertEquals("$6.50", text(detail.getWindow().getDecorView(), R.id.menu_detail_price));
        click(detail.findViewById(R.id.add_remove_item_add_text_button));
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.add_remove_item_count_label));
        detail.finish();
        returnResult(menu, detail);
        assertEquals("1", badge(menu).getText().toString());

        click(item(menu, "Spring Rolls").findViewById(R.id.add_remove_item_remove_button));
        assertEquals(0, SnappySingleton.getOrder().getItemCount());
        assertEquals(View.GONE, badge(menu).getVisibility());
    }

    @Test
    public void configuredItemComesBackIntoTheOrderLinePricedWithItsOptions() {
        StoreMenuActivity menu = openMenu("Main menu");
        showGroup(menu, "Mains");
        StoreMenuDetailActivity detail = openDetail(menu, "M200", "Classic Burger");
        click(detail.findViewById(R.id.add_remove_item_add_text_button));
        OrderItemConfigurationActivity configuration = next(OrderItemConfigurationActivity.class);
        choose(configuration, "Bacon - $2.00");
        choose(configuration, "Onion Rings - $2.00");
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
        assertEquals("MED", line.findAttributeByCode("doneness").attrValueList.get(0).getCode());
        assertEquals("S320", line.findRelationByCode("side").getChildItemList().get(0).getCode());
        click(menu.findViewById(R.id.action_bar_store_menu_cart_icon));
        ShoppingCartActivity cart = next(ShoppingCartActivity.class);
        until("the cart to be priced", () -> !cart.isBlockLoading());
        assertEquals("$38.00", text(cart.getWindow().getDecorView(), R.id.shopping_cart_checkout_amount));
    }

    @Test
    public void minusWithSeveralConfiguredCopiesAsksWhichOne() {
        StoreMenuActivity menu = openMenu("Main menu");
        showGroup(menu, "Mains");
        addBurger(menu, "Bacon - $2.00");
        addBurger(menu, "Cheddar - $1.50");
        assertEquals("2", badge(menu).getText().toString());

        click(item(menu, "Classic Burger").findViewById(R.id.add_remove_item_remove_button));
        DeleteOrderItemActivity delete = next(DeleteOrderItemActivity.class);
        ViewGroup copies = delete.findViewById(R.id.delete_order_item_list);
        assertEquals(2, copies.getChildCount());
        click(copies.getChildAt(0).findViewById(R.id.add_remove_item_remove_button));
        click(delete.findViewById(R.id.delete_order_item_confirm));
        returnResult(menu, delete);
        assertEquals("1", badge(menu).getText().toString());
        assertEquals(1, lines().size());
        assertEquals("CHEESE", lines().get(0).findAttributeByCode("extras").attrValueList.get(0).getCode());
    }

    /** The item's detail as a tap on its menu card opens it. */
    private StoreMenuDetailActivity openDetail(StoreMenuActivity menu, String code, String name) {
        menu.onMenuItemDetail(SnappySingleton.getStore().getItemByCode(code), item(menu, name));
        StoreMenuDetailActivity detail = next(StoreMenuDetailActivity.class);
        assertEquals(name, text(detail.getWindow().getDecorView(), R.id.menu_detail_name));
        return detail;
    }

    private void addBurger(StoreMenuActivity menu, String extra) {
        View row = item(menu, "Classic Burger");
        View add = row.findViewById(R.id.add_remove_item_add_text_button);
        click(add.isShown() ? add : row.findViewById(R.id.add_remove_item_add_button));
        OrderItemConfigurationActivity configuration = next(OrderItemConfigurationActivity.class);
        choose(configuration, extra);
        click(configuration.findViewById(R.id.order_configuration_action_button));
        returnResult(menu, configuration);
    }

    private static List<OrderItem> lines() {
        return SnappySingleton.getOrder().getActiveSubOrder().getOrderItems();
    }
}

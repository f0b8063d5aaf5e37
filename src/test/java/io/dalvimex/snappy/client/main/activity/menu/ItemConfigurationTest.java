/*
 * Adds an item whose configuration has a required choice, checks that confirming is refused until
 * that choice is made, then reads the configured item back from the order.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

import java.util.List;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.itemconfiguration.OrderItemConfigurationActivity;
import io.dalvimex.snappy.client.model.order.OrderItem;

public class ItemConfigurationTest extends MenuScreens {

    /** K840: a required ice choice with no default, two glasses and an optional third. */
    @Test
    public void requiredChoiceLeftEmptyIsRefused() {
        StoreMenuActivity menu = openMenu("Drinks");
        showGroup(menu, "Cold drinks");
        click(item(menu, "Drink Flight").findViewById(R.id.add_remove_item_add_text_button));
        OrderItemConfigurationActivity configuration = next(OrderItemConfigurationActivity.class);
        ViewGroup sets = configuration.findViewById(R.id.order_configuration_place_holder_ll);
        // There are four option sets, the ice choice and three glasses, with glasses #1 and #3 at
        // indexes 1 and 3.
        assertEquals(4, sets.getChildCount());
        assertTrue(text(sets.getChildAt(1), R.id.order_configuration_option_set_label).startsWith("Choose a glass #1 "));
        assertTrue(text(sets.getChildAt(3), R.id.order_configuration_option_set_label).startsWith("Choose a glass #3 "));

        click(configuration.findViewById(R.id.order_configuration_action_button));
        // Nothing has been chosen for the ice yet, so the screen must stay open.
        assertFalse(configuration.isFinishing());

        choose(configuration, "No ice");
        click(configuration.findViewById(R.id.order_configuration_action_button));
        // Once the ice is chosen, the same tap closes the screen.
        assertTrue(configuration.isFinishing());
        returnResult(menu, configuration);
        // The drink is read as the first item of the active sub-order. Its "glasses" relation
        // holds only two children because the optional third glass was left unpicked.
        List<OrderItem> glasses = SnappySingleton.getOrder().getActiveSubOrder().getOrderItems().get(0)
                .findRelationByCode("glasses").getChildItemList();
        assertEquals(2, glasses.size());
        assertEquals("K830", glasses.get(1).getCode());
    }
}

/*
 * Opens the "Drinks" menu and checks a price in its third group. It then switches the menu's
 * language and checks that tab titles and item names change while the selected group and prices
 * stay.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;

import io.dalvimex.snappy.R;

public class BrowseMenuTest extends MenuScreens {

    @Test
    public void chooseMenuSwitchGroupAndLanguage() {
        StoreMenuActivity menu = openMenu("Drinks");
        assertEquals(3, tabs(menu).getTabCount());
        assertEquals("Cold drinks", tabs(menu).getTabAt(2).getText());

        showGroup(menu, "Cold drinks");
        assertEquals("$3.25", text(item(menu, "Iced Tea"), R.id.menu_item_price));

        Spinner language = menu.findViewById(R.id.action_bar_store_menu_language);
        // Position 1 of the language spinner is French, as the waits below show.
        language.setSelection(1);
        until("the menu in French", () -> shown(menu.getWindow().getDecorView(), "Thé glacé") != null);
        assertEquals("Boissons froides", tabs(menu).getTabAt(2).getText());
        assertEquals(2, tabs(menu).getSelectedTabPosition());
        assertEquals("$3.25", text(item(menu, "Thé glacé"), R.id.menu_item_price));
    }
}

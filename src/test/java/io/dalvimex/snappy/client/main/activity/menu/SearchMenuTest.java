/*
 * Searches the menu from its action bar and picks a result. It checks that the menu jumps to that
 * item's group and that only the picked item is kept in the search history.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.SearchActivity;

public class SearchMenuTest extends MenuScreens {

    @Test
    public void typedTextFindsItemPickShowsItHistoryKept() {
        StoreMenuActivity menu = openMenu("Main menu");
        SearchActivity search = openSearch(menu);
        EditText box = search.findViewById(R.id.search_box);
        ListView list = search.findViewById(R.id.search_list);
        box.setText("cream");
        until("the results", () -> shown(list, "Ice Cream") != null);
        // Exactly one row matches "cream".
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The search screen's result goes back to the menu, which selects the item's group.
        returnResult(menu, search);
        assertEquals("Desserts", tabs(menu).getTabAt(tabs(menu).getSelectedTabPosition()).getText());
        assertNotNull(item(menu, "Ice Cream"));

        SearchActivity again = openSearch(menu);
        ListView history = again.findViewById(R.id.search_list);
        // The row's id tells history rows apart from result rows.
        assertEquals(R.id.search_history_item, shown(history, "Ice Cream").getId());
        EditText box2 = again.findViewById(R.id.search_box);
        box2.setText("fries");
        until("the results", () -> shown(history, "Fries") != null);
        // Clearing the box brings back the history, which still holds one entry, because the
        // "fries" search ended without a pick and was not stored.
        box2.setText("");
        settle();
        assertEquals(1, history.getCount());
        assertEquals(R.id.search_history_item, shown(history, "Ice Cream").getId());
    }

    private SearchActivity openSearch(StoreMenuActivity menu) {
        click(menu.findViewById(R.id.action_bar_store_menu_search));
        SearchActivity search = next(SearchActivity.class);
        settle();
        return search;
    }
}

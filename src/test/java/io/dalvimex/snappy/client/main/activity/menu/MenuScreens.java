package io.dalvimex.snappy.client.main.activity.menu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

/** Steps of the menu tests: a menu opened from the store home, and its groups, rows and badge. */
abstract class MenuScreens extends AppTest {

    /** The store home's menu button, then the menu of that name from the list of the store's menus. */
    StoreMenuActivity openMenu(String name) {
        StoreHomeActivity home = launchToStoreHome();
        until("the store home to load", () -> !home.isBlockLoading());
        click(home.findViewById(R.id.store_home_menu_button));
        MenuSelectionActivity selection = next(MenuSelectionActivity.class);
        ListView list = selection.findViewById(R.id.menu_list);
        until("the menu " + name, () -> shown(list, name) != null);
        int position = list.indexOfChild(row(shown(list, name)));
        list.performItemClick(list.getChildAt(position), position, position);
        StoreMenuActivity menu = next(StoreMenuActivity.class);
        until("the menu's groups", () -> tabs(menu).getTabCount() > 1);
        return menu;
    }

    static TabLayout tabs(Activity menu) {
        return menu.findViewById(R.id.menu_group_tabs);
    }

    /** Taps the group's tab. */
    static void showGroup(Activity menu, String title) {
        TabLayout tabs = tabs(menu);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                settle();
                return;
            }
        }
        throw new AssertionError("no group " + title);
    }

    /** The list row or card of the item of that name, on the shown page. */
    static View item(Activity menu, String name) {
        TextView label = shown(menu.getWindow().getDecorView(), name);
        if (label == null) {
            throw new AssertionError(name + " is not shown");
        }
        return row(label);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the option (its toggle button) in the configuration screen. */
    static void choose(Activity configuration, String option) {
        click((View) shown(configuration.getWindow().getDecorView(), option).getParent());
    }

    static TextView badge(Activity menu) {
        return menu.findViewById(R.id.action_bar_store_menu_cart_badge);
    }

    /** The shown text view with exactly that text, or null. */
    static TextView shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView || view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}

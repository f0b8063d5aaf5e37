/*
 * Callback for adding a menu item, given only the item and no view.
 */
package io.dalvimex.snappy.client.main.activity.menu;

import androidx.annotation.NonNull;

import io.dalvimex.snappy.client.model.menu.MenuItem;

public interface MenuGroupFragmentListener {
    void onAddMenuItem(@NonNull MenuItem menuItem);
}

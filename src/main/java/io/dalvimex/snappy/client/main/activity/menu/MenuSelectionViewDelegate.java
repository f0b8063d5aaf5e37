package io.dalvimex.snappy.client.main.activity.menu;

import io.dalvimex.snappy.client.model.store.MenuReference;

/**
 * Receives the menu whose card was tapped in a MenuSelectionView.
 */
public interface MenuSelectionViewDelegate {
    void onMenuSelected(MenuReference menu);
}

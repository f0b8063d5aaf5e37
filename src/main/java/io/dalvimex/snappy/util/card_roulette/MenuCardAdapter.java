package io.dalvimex.snappy.util.card_roulette;

import android.view.View;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.menu.StoreMenuGroup;

/**
 * Adapter of a SnappyRouletteCardView over the items of one menu group. The roulette asks for the
 * cards either side of the current one, so getView receives -1 and getCount() too; subclasses wrap
 * those one step round to the other end.
 */
public abstract class MenuCardAdapter extends BaseAdapter {

    /**
     * Null gives an empty adapter.
     */
    @Nullable
    private final StoreMenuGroup menuGroup;

    public MenuCardAdapter(@Nullable StoreMenuGroup menuGroup) {
        this.menuGroup = menuGroup;
    }

    @Override
    public int getCount() {
        if (menuGroup == null || menuGroup.getMenuItems() == null) {
            return 0;
        }
        return menuGroup.getMenuItems().length;
    }

    /**
     * The MenuItem at the position, or null when out of range.
     */
    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Nullable
    public MenuItem getMenuItem(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return menuGroup.getMenuItems()[position];
    }

    /**
     * The position of the first item with that code, or -1 when there is none.
     */
    public int getPositionByItemCode(@Nullable String itemCode) {
        for (int i = 0; i < getCount(); i++) {
            MenuItem menuItem = getMenuItem(i);
            if (menuItem != null && menuItem.code != null && menuItem.code.equals(itemCode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebinds the parts of a shown card that change with the order, e.g. its count label.
     */
    public abstract void refreshViewAt(int position, @NonNull View view);

    /**
     * Called with false while the user drags a card that cannot go up, and with true once it is
     * released.
     */
    public abstract void greyoutCard(@NonNull View view, boolean active);

    /**
     * Whether the item at the position may be swiped up (added to the order).
     */
    public abstract boolean canUp(int position);

    /**
     * The card at the position was swiped up.
     */
    public abstract void onUp(int position, @NonNull View view);

    /**
     * The card at the position was tapped. Does nothing unless overridden.
     */
    public void onMenuItemDetail(int position, @NonNull View view) {
    }
}

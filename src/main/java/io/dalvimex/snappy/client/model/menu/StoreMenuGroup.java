/*
 * A named menu section of items and images, shown as cards unless its view is LIST. Its fields are
 * package-private, so StoreMenuREST.postLoad reads menuItems directly.
 */
package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.Image;

public class StoreMenuGroup {
    String code;
    String name;
    Image[] images;
    MenuItem[] menuItems;
    DISPLAY_VIEW displayView = DISPLAY_VIEW.CARD;

    public enum DISPLAY_VIEW {
        CARD, LIST
    }

    public boolean isListView() {
        return displayView == DISPLAY_VIEW.LIST;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public MenuItem[] getMenuItems() {
        return menuItems;
    }

    public String getImageURL() {
        // Returns the first image's URL, or null when there are no images.
        if(images == null || images.length == 0)
            return null;
        else
            return images[0].url;
    }
}

/*
 * Holds an array of menu items named coupons, with no accessors.
 */
package io.dalvimex.snappy.client.model.order;

import io.dalvimex.snappy.client.model.menu.MenuItem;

public class Recommendation {

    private MenuItem[] coupons;
}

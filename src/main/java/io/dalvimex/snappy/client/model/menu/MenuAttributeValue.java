/*
 * A selectable attribute value whose price comes from its charges, split into a regular price and
 * a promotional or membership price.
 */
package io.dalvimex.snappy.client.model.menu;

import androidx.annotation.Nullable;

public class MenuAttributeValue {
    public String code;
    public String value;

    public boolean selected;

    private MenuItemCharge[] charges;

    // Index 0: default price, index 1: promotional (or membership) price
    @Nullable
    public Double[] getPrice(boolean useMembershipAsDefault) {
        // Returns null here, unlike MenuItem.getPrice, which returns two null slots. Example: a
        // regular charge of 5.0, a membership charge of 4.0 and no applying promotion give [5.0,
        // 4.0] when useMembershipAsDefault is true.
        if(charges == null || charges.length == 0)
            return null;

        Double price[] = new Double[2];
        Double membershipPrice = null;

        for(MenuItemCharge charge : charges) {
            if(charge.isPromotional() && charge.doesApply())
                price[1] = charge.getPrice();
            else if(!charge.isPromotional()) {
                if(charge.forMembership)
                    membershipPrice = charge.getPrice();
                else
                    price[0] = charge.getPrice();
            }
        }

        if(price[1] == null && useMembershipAsDefault)
            price[1] = membershipPrice;

        return price;
    }
}

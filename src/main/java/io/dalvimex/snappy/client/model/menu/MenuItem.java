/*
 * A menu item with attributes, relations, charges and an optional weekly sale window. getPrice
 * turns the charges into a regular price and a promotional or membership price. isValid checks the
 * current local day and hour against the sale window. parentMenu links the item back to the
 * StoreMenuREST whose postLoad assigns it.
 */
package io.dalvimex.snappy.client.model.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.Images;
import io.dalvimex.snappy.client.model.SnappyDateTime;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class MenuItem implements MenuConfigurableItem {
    public enum SALE_TYPE { DINE_IN, TAKE_OUT, ALL }

    public String code;
    public String name;
    public String description;
    public Images images;

    public boolean composite;
    public boolean hasCondition;

    public SALE_TYPE saleType = SALE_TYPE.ALL;
    private SnappyDateTime saleTime;

    // Price
    private MenuItemCharge [] charges;

    public MenuAttributeGroup attributes;
    public List<ItemRelation> relations;
    public List<String> groupingTags;

    /**
     * Transient, so it is not serialized, and it stays null until StoreMenuREST.postLoad sets it.
     */
    public transient StoreMenuREST parentMenu;

    @Nullable
    @Override
    public MenuAttributeGroup getAttributes() {
        return attributes;
    }

    @Nullable
    @Override
    public Collection<? extends ConfigurableRelation> getRelations() {
        return relations;
    }

    // Index 0: default price, index 1: promotional (or membership) price
    public Double[] getPrice(boolean useMembershipAsDefault) {
        // Both slots stay null when there are no charges. A promotional charge counts only while
        // doesApply holds. Non-promotional membership charges supply the fallback and the other
        // non-promotional charges supply the regular price; the last charge of each kind wins.
        Double price[] = new Double[2];
        Double membershipPrice = null;

        if(charges != null && charges.length > 0)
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

    public String getImageURL() {
        // Uses only the first MAIN image and returns null when there is none.
        if(images != null && images.MAIN != null && images.MAIN.length > 0)
            return images.MAIN[0].url;
        else
            return null;
    }

    public boolean isValid() {
        // With no sale window or no days, the item is always on sale.
        if(saleTime == null || saleTime.days == null)
            return true;

        Calendar calendar = Calendar.getInstance();

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        SnappyDateTime.SNAPPY_DATE today = SnappyDateTime.convertDayToSnappyDay(dayOfWeek);

        // The end hour is exclusive here: if today is listed and hours is [11, 14], then 13:30
        // passes and 14:00 fails.
        for(SnappyDateTime.SNAPPY_DATE atoday : saleTime.days)
            if(atoday == today && (hourOfDay >= saleTime.hours[0] && hourOfDay < saleTime.hours[1]))
                return true;

        return false;
    }

    @Nullable
    public MenuAttribute getAttributeByCode(@NonNull String code) {
        // Searches only the Configurable attributes and returns the first one whose code matches.
        if(attributes == null || attributes.Configurable == null)
            return null;

        for(MenuAttribute menuAttribute : attributes.Configurable)
            if(code.equals(menuAttribute.code))
                return menuAttribute;

        return null;
    }
}

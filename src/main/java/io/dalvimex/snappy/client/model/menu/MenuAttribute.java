/*
 * Describes one configurable attribute of a menu item, with its selection bounds and selectable
 * values, and looks up a value by its code.
 */
package io.dalvimex.snappy.client.model.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MenuAttribute {
    @NonNull
    public String name;
    @Nullable
    public String description;
    @NonNull
    public String code;
    public int minCardinality;
    public int maxCardinality;
    public boolean priceable;

    public MenuAttributeValue[] values;

    public MenuAttribute() {

    }

    public boolean isMandatory() {
        return minCardinality >= 1;
    }


    public boolean isSelectExactlyOne() {
        return minCardinality == 1 && maxCardinality == 1;
    }

    public boolean isMultiple() {
        // Any maximum other than 1 counts as multiple, including 0.
        return maxCardinality != 1;
    }

    @Nullable
    public MenuAttributeValue getAttributeValueByCode(@Nullable String selectedAttributeValueCode) {
        // A null code matches nothing instead of failing on equals. The method also returns null
        // when values is null or no value has the code.
        if(selectedAttributeValueCode == null)
            return null;

        if(values != null)
            for(MenuAttributeValue val : values) {
                if(selectedAttributeValueCode.equals(val.code))
                    return val;
            }

        return null;
    }
}

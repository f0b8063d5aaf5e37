/*
 * Implements ConfigurableRelation from plain fields, returns name and description unchanged
 * whatever language is asked for, and always reports that it has a price.
 */
package io.dalvimex.snappy.client.model.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemRelation implements ConfigurableRelation {
    public String description;
    public String name;
    public String code;
    public String[] menuItemCodes;
    /**
     * Defaults to Scope when no type is set.
     */
    public RelationType type = RelationType.Scope;
    public double price;
    // The minimum number of related options to be selected
    public int minCardinality;
    // The maximum number could be selected of given related options
    public int maxCardinality;

    @Override
    public int getMinCardinality() {
        return minCardinality;
    }

    @Override
    public int getMaxCardinality() {
        return maxCardinality;
    }

    @Override
    public String getName(String language) {
        return name;
    }

    @NonNull
    @Override
    public List<String> getItemCodes(@NonNull StoreREST storeREST) {
        // Builds a new list on each call, so callers may change it. The list is empty, never null,
        // when menuItemCodes is absent.
        ArrayList<String> list = new ArrayList<>();

        if(menuItemCodes != null)
            Collections.addAll(list, menuItemCodes);

        return list;
    }

    @Override
    public boolean hasPrice() {
        // Always true, so a price is reported even when it is left at 0.0.
        return true;
    }

    @Override
    public String getDescription(String language) {
        return description;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Nullable
    @Override
    public RelationType getType() {
        return type;
    }

    @Override
    public String getCode() {
        return code;
    }

}

/*
 * Contract for a selectable relation on a configurable menu item: its code, selection bounds,
 * localized name and description, price, and the item codes it offers, resolved against a store.
 */
package io.dalvimex.snappy.client.model.menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.List;

public interface ConfigurableRelation {
    String getCode();

    int getMinCardinality();

    int getMaxCardinality();

    String getName(String language);

    @NonNull
    List<String> getItemCodes(@NonNull StoreREST storeREST);

    @Nullable
    RelationType getType();

    String getDescription(String language);

    double getPrice();

    boolean hasPrice();
}

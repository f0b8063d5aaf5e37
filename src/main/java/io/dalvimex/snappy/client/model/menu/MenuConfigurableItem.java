/*
 * Common view of a configurable item, with optional attributes and relations.
 */
package io.dalvimex.snappy.client.model.menu;

import androidx.annotation.Nullable;

import java.util.Collection;

public interface MenuConfigurableItem {
    @Nullable
    MenuAttributeGroup getAttributes();

    @Nullable
    Collection<? extends ConfigurableRelation> getRelations();
}

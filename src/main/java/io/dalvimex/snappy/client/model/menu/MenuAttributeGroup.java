package io.dalvimex.snappy.client.model.menu;

/**
 * An item's attributes, grouped as the server sends them (JSON key "Configurable").
 */
public class MenuAttributeGroup {
    public MenuAttribute[] Configurable;
}

package io.dalvimex.snappy.client.model.store;

/**
 * A language code for a store, with a flag for whether it is selected.
 */
public class StoreLanguage {
    public String code;

    public boolean selected;


}

/*
 * Pairs a scanned table number with the label shown for it, as used by
 * StoreREST.findTableDisplayId.
 */
package io.dalvimex.snappy.client.model.store;

public class Table {
    public String tableNo;
    public String displayTableNo;
}

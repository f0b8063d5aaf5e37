/*
 * Groups tables under a section id and name, with a primary flag that defaults to false; tables
 * may be null, which StoreREST.findTableDisplayId checks before scanning.
 */
package io.dalvimex.snappy.client.model.store;

public class TableSection {
    private String sectionId;
    private String sectionName;
    private Table[] tables;
    private boolean primary = false;
    public String getSectionId() { return sectionId; }
    public String getSectionName() { return sectionName; }
    public Table[] getTables() { return tables; }
    public boolean isPrimary() {
        return primary;
    }
}

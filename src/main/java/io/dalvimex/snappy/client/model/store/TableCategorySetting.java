/*
 * Names a table category with its seat range and formats it: "Booth" with 2 to 4 seats gives
 * "Booth 2-4", while 4 to 4 gives "Booth 4".
 */
package io.dalvimex.snappy.client.model.store;

public class TableCategorySetting {
    public String name;
    public int minSeats;
    public int maxSeats;
    public String code;

    public String getDisplayString() {
        if (minSeats == maxSeats) return name + " " + minSeats;
        return name + " " + minSeats + "-" + maxSeats;
    }
}

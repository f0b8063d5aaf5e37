package io.dalvimex.snappy.client.model.store;

import io.dalvimex.snappy.util.Utils;

import org.joda.time.LocalTime;

/**
 * Opening hours for one day as decimal hours; ranges may pass midnight.
 */
public class StoreHour {

    private double open;

    private double close;

    int day;

    public int getDay() {
        return day;
    }

    public double getClose() {
        // A stored close of 0 is reported as 24, so a day that closes at midnight does not appear
        // to close at hour 0.
        return close == 0 ? 24 : close;
    }

    public double getOpen() {
        return open;
    }

    public boolean isOpenAllDay() {
        return close == open;
    }


    public boolean isOpen(LocalTime currentTime) {
        double cTime = Utils.timeToDouble(currentTime);
        // When close is not after open, the range wraps past midnight: with open 18 and close 2,
        // the times 23 and 1 count as open and 12 does not. When the two are equal, every time
        // counts as open.
        if (close <= open) {
            return (cTime <= close || cTime >= open);
        } else {
            return cTime >= open && cTime <= close;
        }
    }
}

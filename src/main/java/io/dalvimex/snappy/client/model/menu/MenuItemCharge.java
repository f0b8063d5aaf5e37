/*
 * A price with flags for promotion and membership, plus an optional weekly window of days and
 * hours that decides when a promotion applies.
 */
package io.dalvimex.snappy.client.model.menu;

import io.dalvimex.snappy.client.model.SnappyDateTime;

import java.util.Calendar;

public class MenuItemCharge {
    private boolean promotional;
    private double price;
    private SnappyDateTime validDayTime;

    public boolean forMembership;

    public boolean isPromotional() {
        return promotional;
    }

    public boolean doesApply() {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        SnappyDateTime.SNAPPY_DATE currentDay = SnappyDateTime.convertDayToSnappyDay(calendar.get(Calendar.DAY_OF_WEEK));

        // Without a window, without days, or without a two-entry hours array, the charge never
        // applies.
        if(validDayTime == null || !isValidTime(hourOfDay) || validDayTime.days == null)
            return false;

        for(SnappyDateTime.SNAPPY_DATE day : validDayTime.days)
            if(currentDay == day && isValidTime(hourOfDay))
                return true;

        return false;
    }

    private boolean isValidTime(int hourOfDay) {
        // Both bounds are inclusive and only the hour is compared, so hours [11, 14] accept 11:00
        // through 14:59.
        return validDayTime.hours != null && validDayTime.hours.length == 2 && hourOfDay >= validDayTime.hours[0] && hourOfDay <= validDayTime.hours[1];
    }

    public double getPrice() {
        return price;
    }
}

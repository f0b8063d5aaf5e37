package io.dalvimex.snappy.client.model;

import java.util.Calendar;

/**
 * Days of the week and an hour range {start, end} when something applies.
 */
public class SnappyDateTime {
    public enum SNAPPY_DATE {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    public SNAPPY_DATE[] days;
    public int[] hours;

    /**
     * @param day a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY = 1 … Calendar.SATURDAY = 7)
     */
    public static SNAPPY_DATE convertDayToSnappyDay(int day) {
        switch (day) {
            case Calendar.MONDAY: return SNAPPY_DATE.MONDAY;
            case Calendar.TUESDAY: return SNAPPY_DATE.TUESDAY;
            case Calendar.WEDNESDAY: return SNAPPY_DATE.WEDNESDAY;
            case Calendar.THURSDAY: return SNAPPY_DATE.THURSDAY;
            case Calendar.FRIDAY: return SNAPPY_DATE.FRIDAY;
            case Calendar.SATURDAY: return SNAPPY_DATE.SATURDAY;
            default: return SNAPPY_DATE.SUNDAY;
        }
    }
}

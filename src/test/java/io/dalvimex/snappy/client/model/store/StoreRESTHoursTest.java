/*
 * Checks StoreREST's opening hours against the device clock. Stores are built from JSON hour
 * entries for today or tomorrow, so the assertions hold on whatever day the test runs. For a whole
 * store it checks isOpen, isBeforeOpen and the text of getOpenHours, and for a single entry it
 * checks StoreHour.isOpen.
 */
package io.dalvimex.snappy.client.model.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.Utils;

/** StoreREST's open and closed hours, on the device clock with Calendar day numbering. */
@RunWith(RobolectricTestRunner.class)
public class StoreRESTHoursTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    /**
     * Calendar numbers days from 1 (Sunday) to 7 (Saturday), so the modulo wraps Saturday to
     * Sunday: 7 % 7 + 1 = 1, while Tuesday, 3, gives 4.
     */
    private final int tomorrow = today % 7 + 1;

    private static StoreREST store(String hours) {
        return new Gson().fromJson("{\"storeId\":\"9026\",\"hours\":[" + hours + "]}", StoreREST.class);
    }

    private static String hour(int day, double open, double close) {
        return "{\"day\":" + day + ",\"open\":" + open + ",\"close\":" + close + "}";
    }

    @Test
    public void openAllDayTodayIsOpen() {
        // An entry that opens and closes at 0 means open all day, shown as from 0 to 24.
        StoreREST store = store(hour(today, 0, 0));
        assertTrue(store.isOpen());
        assertEquals(context.getString(R.string.store_from_to, Utils.timeToString(context, 0), Utils.timeToString(context, 24)),
                store.getOpenHours(context));
    }

    @Test
    public void aDayWithoutHoursIsClosedAndPointsToTheNextOpening() {
        // With hours only for tomorrow, the store is closed now and not merely before today's
        // opening, and the text names tomorrow and its 9 o'clock start.
        StoreREST store = store(hour(tomorrow, 9, 17));
        assertFalse(store.isOpen());
        assertFalse(store.isBeforeOpen());
        assertEquals(context.getString(R.string.store_open_at, context.getString(R.string.tomorrow), Utils.timeToString(context, 9)),
                store.getOpenHours(context));
    }

    @Test
    public void hoursPastMidnightWrap() {
        // Close 2 comes before open 22, so the entry spans midnight: 23:30 and 1:00 fall inside
        // it, noon does not.
        StoreHour late = new Gson().fromJson(hour(today, 22, 2), StoreHour.class);
        assertTrue(late.isOpen(new org.joda.time.LocalTime(23, 30)));
        assertTrue(late.isOpen(new org.joda.time.LocalTime(1, 0)));
        assertFalse(late.isOpen(new org.joda.time.LocalTime(12, 0)));
    }
}

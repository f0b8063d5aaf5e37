/*
 * Drives two linked wheels for choosing a date and a 15-minute time slot within a store's opening
 * hours, using the store's time zone. The constructor fills the date wheel through
 * populateDateData, which selects the first date and calls onDateChanged to rebuild the time
 * wheel. After that, finishing a scroll on the date wheel rebuilds the times, and finishing a
 * scroll on the time wheel only notifies the listener. dateData and timeData stay index-aligned
 * with the strings shown on each wheel, so a wheel's selected index maps straight into them, and a
 * null in timeData is the ASAP entry.
 */
package io.dalvimex.snappy.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreHour;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class DateTimeWheelHandler {
    /**
     * Step between generated slots, giving 24 * 60 / 15 = 96 candidate times per day.
     */
    private static final int TIME_INTERVAL_IN_MINUTES = 15;

    @NonNull
    StoreREST store;
    int maxDays;
    /**
     * When set, today's time list starts with a null entry shown as the ASAP label.
     */
    boolean hasASAP;
    @NonNull
    Context context;

    @NonNull
    WheelView dateWheel;
    @NonNull
    WheelView timeWheel;

    @NonNull
    List<LocalDate> dateData = new ArrayList<>();
    @NonNull
    List<LocalTime> timeData = new ArrayList<>();

    @NonNull
    DateTimeWheelHandlerListener listener;

    /**
     * Rebuilds timeData and the time wheel for the date at position, trying to keep the previously
     * chosen time; an out-of-range position changes nothing.
     */
    private void onDateChanged(int position) {
        if (position >= dateData.size()) { return; }

        LocalTime oldTimeData = getTime();
        // Index 0 is chosen up front when the old selection was ASAP or out of range, which also
        // keeps the null oldTimeData from being dereferenced in the loop below; -1 means "still
        // searching".
        int newIndexForTime = (oldTimeData == null) ? 0 : -1;

        timeData.clear();

        LocalDate selectedDate = dateData.get(position);

        // Today is judged in the store's zone, so a device in another zone still sees the store's
        // own today and current time.
        boolean isToday = LocalDate.now(store.getTimeZone()).equals(selectedDate);
        if (hasASAP && isToday) {
            timeData.add(null);
        }

        // A null StoreHour applies no opening-hours filter, so every slot passes that check.
        StoreHour storeHour = store.getHoursFor(selectedDate);
        for (int i = 0; i < 24 * 60; i+= TIME_INTERVAL_IN_MINUTES) {
            // Minute counter to time of day, e.g. i = 135 gives 135 / 60 = 2 and 135 % 60 = 15, so
            // 02:15.
            LocalTime time = new LocalTime(i / 60, i % 60, 0);

            // Keeps a slot when the store is open then and, for today, when it is not already
            // past; at a store time of 14:07 the 14:00 slot is dropped and 14:15 is kept.
            if ((storeHour == null || storeHour.isOpen(time)) && !(isToday && LocalTime.now(store.getTimeZone()).isAfter(time))) {
                timeData.add(time);
            }

            // since we have an array of time now we can check if the old date is still inside this
            // if so we are gonna select it
            if (newIndexForTime == -1 && (oldTimeData.isBefore(time) || oldTimeData.isEqual(time))) {
                // Reached at the first slot at or after the old time, keeping the index of the
                // last entry added so far, whether or not this slot itself passed the filter.
                newIndexForTime = timeData.size() - 1;
            }
        }

        List<String> strings = new ArrayList<>(timeData.size());
        for (LocalTime time : timeData) {
            if (time == null) {
                strings.add(context.getString(R.string.asap));
            } else {
                strings.add(Utils.timeToString(context, time));
            }
        }

        // An old time later than every slot, such as 23:50, falls back to the last entry.
        if (newIndexForTime == -1) { newIndexForTime = timeData.size() - 1;}
        timeWheel.setInitialPosition(newIndexForTime);
        timeWheel.setItems(strings);

        this.listener.onDateTimeChanged(this);
    }

    /**
     * Maps the time wheel's selected index into timeData; null means the index is out of range or
     * the ASAP entry is selected.
     */
    @Nullable
    private LocalTime getTime() {
        int timeDataIndex = timeWheel.getSelectedIndex();
        if (timeDataIndex >= timeData.size()) { return null; }
        return timeData.get(timeDataIndex);
    }

    /**
     * Moves the time wheel to newTime, with null selecting position 0 where the ASAP entry sits
     * when present; an empty list leaves the wheel untouched.
     */
    private void setSelectedTime(@Nullable LocalTime newTime) {
        if (timeData.size() <= 0) { return; }
        if (newTime == null) {
            timeWheel.setInitialPosition(0);
        } else {
            // The list is presumed to be ordered, so we loop until we find the first time
            // that is not before newTime, otherwise the last value is selected
            for (int i = 0; i < timeData.size(); i++) {
                LocalTime time = timeData.get(i);
                // a null entry stands for ASAP
                if (time != null && (newTime.isBefore(time) || newTime.equals(time))) {
                    timeWheel.setInitialPosition(i);
                    return;
                }
            }
            timeWheel.setInitialPosition(timeData.size() - 1);
        }
    }

    private void onTimeChanged(int position) {
        this.listener.onDateTimeChanged(this);
    }

    /**
     * Combines the selected date and time; returns null when either index is out of range or ASAP
     * is selected, so callers get null for "as soon as possible".
     */
    @Nullable
    public LocalDateTime getSelectedDateTime() {
        int dateDataIndex = dateWheel.getSelectedIndex();
        if (dateDataIndex >= dateData.size()) { return null; }
        LocalDate date = dateData.get(dateDataIndex);

        int timeDataIndex = timeWheel.getSelectedIndex();
        if (timeDataIndex >= timeData.size()) { return null; }
        LocalTime time = timeData.get(timeDataIndex);
        if (time == null) { return null; }

        return date.toLocalDateTime(time);
    }

    /**
     * Lists up to maxDays dates the store has hours for, starting from the store's today and
     * scanning at most 365 days; with maxDays 3 and the store closed tomorrow, the list is today,
     * today + 2 and today + 3.
     */
    private void populateDateData() {
        dateData.clear();

        LocalDate currentStoreDate = LocalDate.now(store.getTimeZone());
        for (int i = 0, j = 0; j < maxDays && i < 365; i++) {
            LocalDate date = currentStoreDate.plusDays(i);

            if (store.getHoursFor(date) != null) {
                j++;
                dateData.add(date);
            }
        }

        List<String> strings = new ArrayList<>(dateData.size());
        for (LocalDate date : dateData) {
            strings.add(Utils.dateToString(context, date, true));
        }

        dateWheel.setInitialPosition(0);
        dateWheel.setItems(strings);

        onDateChanged(0);
        // The listener is told here as well, so it hears the new state even when no date was found
        // and onDateChanged returned early.
        this.listener.onDateTimeChanged(this);
    }

    public DateTimeWheelHandler(@NonNull Context context, int maxDays, boolean hasASAP, @NonNull StoreREST store,
                                @NonNull WheelView dateWheel, @NonNull WheelView timeWheel,
                                @NonNull DateTimeWheelHandlerListener listener) {
        this.context = context;
        this.maxDays = maxDays;
        this.store = store;
        this.dateWheel = dateWheel;
        this.timeWheel = timeWheel;
        this.hasASAP = hasASAP;
        this.listener = listener;

        // Runs after every field is assigned because it reads store, maxDays, the wheels and the
        // listener, and before the scroll listeners exist, so the initial setup goes through
        // direct calls only.
        populateDateData();

        dateWheel.setOnLoopScrollListener(new WheelView.OnLoopScrollListener() {
            @Override
            public void onLoopScrollFinish(@NonNull Object item, int index) {
                onDateChanged(index);
            }
        });

        timeWheel.setOnLoopScrollListener(new WheelView.OnLoopScrollListener() {
            @Override
            public void onLoopScrollFinish(@NonNull Object item, int index) {
                onTimeChanged(index);
            }
        });
    }

    public interface DateTimeWheelHandlerListener {
        void onDateTimeChanged(@NonNull DateTimeWheelHandler dateTimeWheelHandler);
    }
}

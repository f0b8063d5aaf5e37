/*
 * Carries SnappyDateTime's days and hours across a Parcel. writeToParcel writes the days as a
 * string array of enum names, then the hours array. The Parcel constructor reads them back in that
 * same order, and CREATOR calls that constructor.
 */
package io.dalvimex.snappy.client.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.SnappyDateTime;

/**
 * The days and hour range of a catalog charge: a SnappyDateTime that travels in a Parcel.
 */
public class DayTime extends SnappyDateTime implements Parcelable {

    public static final Parcelable.Creator<DayTime> CREATOR = new Parcelable.Creator<DayTime>() {
        public DayTime createFromParcel(Parcel in) { return new DayTime(in); }
        public DayTime[] newArray(int size) { return new DayTime[size]; }
    };

    public DayTime() {
    }

    // Parcelling part: days by name (null stays null), then hours
    protected DayTime(Parcel in) {
        String[] dayNames = in.createStringArray();
        if (dayNames != null) {
            this.days = new SNAPPY_DATE[dayNames.length];
            for (int i = 0; i < dayNames.length; i++) {
                // valueOf needs the exact constant name; because names are written, reordering the
                // enum does not change what a parcelled day means.
                this.days[i] = SNAPPY_DATE.valueOf(dayNames[i]);
            }
        }
        this.hours = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Stays null when days is null, so the constructor's null check gives back a null days
        // array.
        String[] dayNames = null;
        if (this.days != null) {
            dayNames = new String[this.days.length];
            for (int d = 0; d < this.days.length; d++) {
                dayNames[d] = this.days[d].name();
            }
        }
        parcel.writeStringArray(dayNames);
        parcel.writeIntArray(this.hours);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

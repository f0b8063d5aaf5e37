/*
 * Parcels a relation type as its ordinal, which CREATOR reads back as an index into values(), so
 * reordering the constants changes what existing parcels decode to.
 */
package io.dalvimex.snappy.client.model.menu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a relation ties items together. The names are also the JSON values.
 */
public enum RelationType implements Parcelable {
    Scope, Contains
    ;
    public static final Creator<RelationType> CREATOR = new Creator<RelationType>() {
        @Override
        public RelationType createFromParcel(Parcel in) {
            // Contains is written as 1 and read back as values()[1]; any other int than 0 or 1
            // throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public RelationType[] newArray(int size) {
            return new RelationType[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.ordinal());
    }
}

/*
 * Names what a relation points at: a target type and the codes it matches. CatalogItemRelation
 * compares those codes against item tags, menu codes, group codes or item codes, depending on the
 * type. Both fields start non-null, as TAG with an empty list, and they are parcelled type first,
 * then codes.
 */
package io.dalvimex.snappy.client.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class RelationTarget implements Parcelable {
    @NonNull
    public ITEMRELATION_TARGETTYPE targetType= ITEMRELATION_TARGETTYPE.TAG;
    @NonNull
    public List<String> targetCodes = new ArrayList<>();

    /**
     * Stored by ordinal and decoded by indexing values(), so the declaration order CATALOG,
     * CATEGORY, ITEM, TAG is part of the parcel format.
     */
    public enum ITEMRELATION_TARGETTYPE  implements Parcelable {
        CATALOG, CATEGORY, ITEM, TAG
        ;
        public static final Creator<ITEMRELATION_TARGETTYPE> CREATOR = new Creator<ITEMRELATION_TARGETTYPE>() {
            @Override
            public ITEMRELATION_TARGETTYPE createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public ITEMRELATION_TARGETTYPE[] newArray(int size) {
                return new ITEMRELATION_TARGETTYPE[size];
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

    public static final Parcelable.Creator<RelationTarget> CREATOR = new Parcelable.Creator<RelationTarget>() {
        public RelationTarget createFromParcel(Parcel in) { return new RelationTarget(in); }
        public RelationTarget[] newArray(int size) { return new RelationTarget[size]; }
    };

    public RelationTarget() {
    }

    // Parcelling part
    protected RelationTarget(Parcel in) {
        // Both values come back through readers that return null when null was written, even
        // though the fields are marked @NonNull.
        this.targetType = in.readParcelable(ITEMRELATION_TARGETTYPE.class.getClassLoader());
        this.targetCodes = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.targetType, i);
        parcel.writeStringList(this.targetCodes);
    }

    @Override
    public int describeContents() {
        return 0;
    }


}

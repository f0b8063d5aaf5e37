/*
 * Holds one reservation with its store details and lets Android pass it between components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the same ten values in the same
 * order, and CREATOR calls that constructor when the platform unpacks the parcel.
 */
package io.dalvimex.snappy.client.model.reservation;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class ReservationREST implements Parcelable {
    @Nullable
    public String uuId;
    @Nullable
    public String customerName;
    public int numberOfGuests;
    @NonNull
    public String reservedTime;
    @Nullable
    public String storeName;
    @Nullable
    public String storeLogoUrl;
    @Nullable
    public String cpAdditionalRequest;
    @NonNull
    public String telephone;
    @NonNull
    public String storeId;
    public List<String> tagList;

    /**
     * Leaves every field at its Java default, so the fields marked NonNull stay null until they
     * are assigned.
     */
    public ReservationREST() {
    }

    /**
     * Reads fields strictly in the order they are written; adding or moving a field on only one
     * side would shift every later read.
     */
    protected ReservationREST(Parcel in) {
        uuId = in.readString();
        customerName = in.readString();
        numberOfGuests = in.readInt();
        reservedTime = in.readString();
        storeName = in.readString();
        storeLogoUrl = in.readString();
        cpAdditionalRequest = in.readString();
        telephone = in.readString();
        storeId = in.readString();
        tagList = in.createStringArrayList();
    }

    public static final Creator<ReservationREST> CREATOR = new Creator<ReservationREST>() {
        @Override
        public ReservationREST createFromParcel(Parcel in) {
            return new ReservationREST(in);
        }

        @Override
        public ReservationREST[] newArray(int size) {
            return new ReservationREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuId);
        dest.writeString(customerName);
        dest.writeInt(numberOfGuests);
        dest.writeString(reservedTime);
        dest.writeString(storeName);
        dest.writeString(storeLogoUrl);
        dest.writeString(cpAdditionalRequest);
        dest.writeString(telephone);
        dest.writeString(storeId);
        // The tag list is written last, which matches createStringArrayList as the last read.
        dest.writeStringList(tagList);
    }
}

package io.dalvimex.snappy.client.model.lineup;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * A place in a store's waiting line. position 1 is first in line; waitTime is in minutes. An
 * empty code means the store needed no lineup.
 */
public class LineupResultREST implements Parcelable {
    /** Sent back as myUuId to leave the line. */
    public String id;
    @Nullable public String code;
    public String storeId;
    @Nullable public String storeName;
    @Nullable public String storeLogoUrl;
    public int position;
    public int waitTime;
    @Nullable public String cpAdditionalRequest;
    @Nullable public String name;
    /** Party size. */
    public int size;
    public boolean allowCancel;

    public LineupResultREST() {
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected LineupResultREST(Parcel in) {
        id = in.readString();
        code = in.readString();
        storeId = in.readString();
        storeName = in.readString();
        storeLogoUrl = in.readString();
        position = in.readInt();
        waitTime = in.readInt();
        cpAdditionalRequest = in.readString();
        name = in.readString();
        size = in.readInt();
        allowCancel = in.readByte() != 0;
    }

    public static final Creator<LineupResultREST> CREATOR = new Creator<LineupResultREST>() {
        @Override
        public LineupResultREST createFromParcel(Parcel in) {
            return new LineupResultREST(in);
        }

        @Override
        public LineupResultREST[] newArray(int size) {
            return new LineupResultREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(storeId);
        dest.writeString(storeName);
        dest.writeString(storeLogoUrl);
        dest.writeInt(position);
        dest.writeInt(waitTime);
        dest.writeString(cpAdditionalRequest);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeByte((byte) (allowCancel ? 1 : 0));
    }
}

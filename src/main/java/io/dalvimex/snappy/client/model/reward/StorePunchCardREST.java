/*
 * Represents one punch card at a store and serves it both as a Parcelable and as a StoreRewardItem
 * for shared reward display. The interface getters map title, description and image onto name,
 * description and imageURL. The redeem link combines the customer id with definitionCode.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import io.dalvimex.snappy.client.model.StoreRewardItem;

public class StorePunchCardREST implements Parcelable, StoreRewardItem {
    public int earned;
    public String storeName;
    public String name;
    public String description;
    public String unitString;
    public String unitPluralString;
    public String rewardNameString;
    public int redeemCount;
    public String imageURL;

    /**
     * definitionCode is the code placed in the redeem link, and it is parcelled last.
     */
    public String definitionCode;

    /**
     * Reads the same ten values, in the same order, that writeToParcel writes.
     */
    protected StorePunchCardREST(Parcel in) {
        earned = in.readInt();
        storeName = in.readString();
        name = in.readString();
        description = in.readString();
        unitString = in.readString();
        unitPluralString = in.readString();
        rewardNameString = in.readString();
        redeemCount = in.readInt();
        imageURL = in.readString();
        definitionCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ints with writeInt and text with writeString; reordering here without the same change
     * in the Parcel constructor would mix up the fields on read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(earned);
        dest.writeString(storeName);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(unitString);
        dest.writeString(unitPluralString);
        dest.writeString(rewardNameString);
        dest.writeInt(redeemCount);
        dest.writeString(imageURL);
        dest.writeString(definitionCode);
    }

    public static final Creator<StorePunchCardREST> CREATOR = new Creator<StorePunchCardREST>() {
        @Override
        public StorePunchCardREST createFromParcel(Parcel in) {
            return new StorePunchCardREST(in);
        }

        @Override
        public StorePunchCardREST[] newArray(int size) {
            return new StorePunchCardREST[size];
        }
    };

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getRedeemURL(@NonNull String customerId) {
        return "https://rewards.example/app/punchcard/redeem?customerId=" + customerId + "&code=" + definitionCode;
    }

    @Override
    public String getImageUrl() {
        return imageURL;
    }
}

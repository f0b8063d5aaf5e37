/*
 * Models a customer's rewards across stores as a credit balance plus one RewardsItem per store,
 * each with points, membership, tier and spending figures. Only RewardsItem is Parcelable, and it
 * writes and reads its eleven values in one fixed order. Its SerializedName annotations tie two
 * fields to JSON keys that differ from the field names.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CustomerRewards {
    public List<RewardsItem> storeRewards;
    public double creditBalance;

    public CustomerRewards() {
        // Starts with an empty list, so a freshly built object has no null store list.
        storeRewards = new ArrayList<>();
    }

    public static class RewardsItem implements Parcelable {
        public String storeId;
        public int points;
        @SerializedName("storeImageUrl")
        @Nullable
        public String storeLogo;
        public String storeName;
        @SerializedName("balance")
        public double memberBalance;
        public boolean isMember;
        public String tierStatus;
        public String tierStatusName;
        public String storeCardImg;
        public double totalSpending;
        public double spendToNextLevel;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(storeId);
            dest.writeInt(points);
            dest.writeString(storeLogo);
            dest.writeString(storeName);
            dest.writeDouble(memberBalance);
            // Membership is written as byte 1 or 0, and the reader treats any non-zero byte as
            // true.
            dest.writeByte((byte) (isMember ? 1 : 0));
            dest.writeString(tierStatus);
            dest.writeString(tierStatusName);
            dest.writeString(storeCardImg);
            dest.writeDouble(totalSpending);
            dest.writeDouble(spendToNextLevel);
        }

        /**
         * Must read in exactly the order writeToParcel writes, since Parcel values carry no field
         * names.
         */
        protected RewardsItem(Parcel in) {
            storeId = in.readString();
            points = in.readInt();
            storeLogo = in.readString();
            storeName = in.readString();
            memberBalance = in.readDouble();
            isMember = in.readByte() != 0;
            tierStatus = in.readString();
            tierStatusName = in.readString();
            storeCardImg = in.readString();
            totalSpending = in.readDouble();
            spendToNextLevel = in.readDouble();
        }

        public static final Creator<RewardsItem> CREATOR = new Creator<RewardsItem>() {
            @Override
            public RewardsItem createFromParcel(Parcel in) {
                return new RewardsItem(in);
            }

            @Override
            public RewardsItem[] newArray(int size) {
                return new RewardsItem[size];
            }
        };

        /**
         * Adds what has been spent to what remains, giving the total spending that reaches the
         * next level; for example, 120.0 spent and 80.0 to go gives 200.0.
         */
        public double getToNextLevelTotal() {
            return totalSpending + spendToNextLevel;
        }
    }
}

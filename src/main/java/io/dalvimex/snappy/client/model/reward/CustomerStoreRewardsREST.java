/*
 * Holds one store's rewards view for a customer, including balances, points, coupons and punch
 * cards, and carries it between Android components as a Parcelable. The two lists are written with
 * writeTypedList and rebuilt through each element type's CREATOR, so those element classes must
 * also parcel themselves consistently.
 */
package io.dalvimex.snappy.client.model.reward;

import android.os.Parcel;
import android.os.Parcelable;

import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;

import java.util.List;

public class CustomerStoreRewardsREST implements Parcelable {
    public double credit;
    public String tierString;
    public double balance;
    public String storeName;
    public String storeId;
    public String rewardsLogoUrl;
    public String rewardsCardUrl;
    public int points;
    public List<StoreCouponREST> coupons;
    public List<StorePunchCardREST> punchCards;
    /**
     * The Parcel constructor overwrites these three initial values with parcel data, since field
     * initializers run before the constructor body.
     */
    public boolean isMember = false;
    public double spendToNextLevel = -1;
    public double totalSpending = 0.0;


    /**
     * Reads the thirteen values in the same order writeToParcel writes them; on both sides the
     * coupon and punch card lists must stay between points and the membership byte.
     */
    protected CustomerStoreRewardsREST(Parcel in) {
        credit = in.readDouble();
        tierString = in.readString();
        balance = in.readDouble();
        storeName = in.readString();
        storeId = in.readString();
        rewardsLogoUrl = in.readString();
        rewardsCardUrl = in.readString();
        points = in.readInt();
        coupons = in.createTypedArrayList(StoreCouponREST.CREATOR);
        punchCards = in.createTypedArrayList(StorePunchCardREST.CREATOR);
        isMember = in.readByte() != 0;
        spendToNextLevel = in.readDouble();
        totalSpending = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(credit);
        dest.writeString(tierString);
        dest.writeDouble(balance);
        dest.writeString(storeName);
        dest.writeString(storeId);
        dest.writeString(rewardsLogoUrl);
        dest.writeString(rewardsCardUrl);
        dest.writeInt(points);
        dest.writeTypedList(coupons);
        dest.writeTypedList(punchCards);
        dest.writeByte((byte) (isMember ? 1 : 0));
        dest.writeDouble(spendToNextLevel);
        dest.writeDouble(totalSpending);
    }

    public static final Creator<CustomerStoreRewardsREST> CREATOR = new Creator<CustomerStoreRewardsREST>() {
        @Override
        public CustomerStoreRewardsREST createFromParcel(Parcel in) {
            return new CustomerStoreRewardsREST(in);
        }

        @Override
        public CustomerStoreRewardsREST[] newArray(int size) {
            return new CustomerStoreRewardsREST[size];
        }
    };

    /**
     * Returns spending so far plus the amount still needed; with the initial values 0.0 and -1 the
     * result is -1.0, while 50.0 spent and 25.0 remaining gives 75.0.
     */
    public double getToNextLevelTotal() {
        return totalSpending + spendToNextLevel;
    }
}

/*
 * Models a store coupon or offer shown to a customer. It holds display texts, identifiers, an
 * active flag, an optional linked catalog item and a nested eligibility result. compareTo orders
 * coupons for lists, isEligible and shouldShow read the eligibility result, and getRedeemURL
 * builds a redemption address from the customer id and either the uuid or the code. Everything,
 * the eligibility result included, goes through an Android Parcel in one fixed field order.
 */
package io.dalvimex.snappy.client.model.coupon;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.StoreRewardItem;
import io.dalvimex.snappy.client.model.menu.CatalogItem;

import java.util.ArrayList;
import java.util.List;

public class StoreCouponREST implements Comparable<StoreCouponREST>, Parcelable, StoreRewardItem {

    public String code,
            uuid,
            storeName,
            name,
            description, 	//Long description text
            imageUrl,
            storeId,
            groupId;

    public boolean active;

    /** If the offer/coupon has an associated catalog item, this field will be set, otherwise it will be null */
    @Nullable
    public CatalogItem menuItem;

    /**
     * Null means no eligibility was given; isEligible and shouldShow then both report false, and
     * getRuleDescriptions returns a fresh empty list.
     */
    public EligibilityResult eligibilityResult;

    public StoreCouponREST() {
    }

    public static final Parcelable.Creator<StoreCouponREST> CREATOR = new Parcelable.Creator<StoreCouponREST>() {
        public StoreCouponREST createFromParcel(Parcel in) { return new StoreCouponREST(in); }
        public StoreCouponREST[] newArray(int size) { return new StoreCouponREST[size]; }
    };


    // Parcelling part
    protected StoreCouponREST(Parcel in) {
        // Order must match writeToParcel exactly, with eligibilityResult between imageUrl and the
        // active byte; moving one read misaligns all later fields.
        this.code = in.readString();
        this.uuid = in.readString();
        this.storeName = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.imageUrl = in.readString();
        this.eligibilityResult = in.readParcelable(EligibilityResult.class.getClassLoader());
        this.active = in.readByte() != 0;
        this.storeId = in.readString();
        this.groupId = in.readString();
        this.menuItem = in.readParcelable(CatalogItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.code);
        parcel.writeString(this.uuid);
        parcel.writeString(this.storeName);
        parcel.writeString(this.name);
        parcel.writeString(this.description);
        parcel.writeString(this.imageUrl);
        parcel.writeParcelable(this.eligibilityResult, i);
        parcel.writeByte((byte) (this.active ? 1 : 0));
        parcel.writeString(this.storeId);
        parcel.writeString(this.groupId);
        parcel.writeParcelable(this.menuItem, i);
    }


    /**
     * Orders by three keys in turn: having a uuid, being eligible, then name. Example: two coupons
     * both with uuids and both eligible, named B and A, compare by name, so A sorts first.
     */
    @Override
    public int compareTo(@NonNull StoreCouponREST storeCouponREST) {

        // coupon without uuid is considered "down"
        if((TextUtils.isEmpty(this.uuid)) && (!TextUtils.isEmpty(storeCouponREST.uuid))){
            return 1;
        }

        // coupon with uuid is considered "up"
        if((!TextUtils.isEmpty(this.uuid)) && (TextUtils.isEmpty(storeCouponREST.uuid))){
            return -1;
        }


        // eligible coupons are sorted "up" in the list.
        if(this.isEligible() && !storeCouponREST.isEligible()){
            return -1;
        }
        else if(!this.isEligible() && storeCouponREST.isEligible()){
            return 1;
        }

        // sort by name.
        if((!TextUtils.isEmpty(this.name)) && (!TextUtils.isEmpty(storeCouponREST.name))){
            // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zebra" sorts
            // before "apple".
            return this.name.compareTo(storeCouponREST.name);
        }
        else if((TextUtils.isEmpty(this.name)) && (!TextUtils.isEmpty(storeCouponREST.name))){
            return 1;
        }
        else if((!TextUtils.isEmpty(this.name)) && (TextUtils.isEmpty(storeCouponREST.name))){
            return -1;
        }

        // Also reached when both names are missing, so a stable sort keeps such coupons in their
        // input order.
        return 0;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * A non-empty uuid takes precedence; only without one is the code used, and customerId is
     * concatenated into the query as given.
     */
    @Override
    public String getRedeemURL(@NonNull String customerId) {

        // Coupon with UUID
        if(!TextUtils.isEmpty(this.uuid)) return "https://redeem.example/app/coupon/redeem?customerId="+customerId+"&uuid="+this.uuid+"";

        // Coupon with just a code
        return "https://redeem.example/app/coupon/redeem?customerId="+customerId+"&code="+this.code+"";

    }

    public boolean isEligible(){
        return this.eligibilityResult != null && this.eligibilityResult.isEligible;
    }

    /**
     * Visible when eligible, or when not eligible but flagged to show anyway; without a result the
     * coupon is hidden.
     */
    public boolean shouldShow(){
        return (this.eligibilityResult != null)
                && (   (this.eligibilityResult.isEligible)
                || (this.eligibilityResult.shouldShowIfNotEligible) );
    }

    @NonNull
    public List<String> getRuleDescriptions(){
        if(this.eligibilityResult==null) return new ArrayList<>();
        return this.eligibilityResult.ruleDescriptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Parcelled as two flag bytes followed by the rule descriptions; its only constructor reads
     * from a Parcel.
     */
    private static class EligibilityResult implements Parcelable {

        public boolean shouldShowIfNotEligible = false;
        public boolean isEligible = false;
        @NonNull
        public List<String> ruleDescriptions = new ArrayList<>();

        public static final Parcelable.Creator<EligibilityResult> CREATOR = new Parcelable.Creator<EligibilityResult>() {
            public EligibilityResult createFromParcel(Parcel in) { return new EligibilityResult(in); }
            public EligibilityResult[] newArray(int size) { return new EligibilityResult[size]; }
        };

        // Parcelling part
        protected EligibilityResult(Parcel in) {
            this.shouldShowIfNotEligible = in.readByte() != 0;
            this.isEligible = in.readByte() != 0;
            this.ruleDescriptions = in.createStringArrayList();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeByte((byte) (this.shouldShowIfNotEligible ? 1 : 0));
            parcel.writeByte((byte) (this.isEligible ? 1 : 0));
            parcel.writeStringList(this.ruleDescriptions);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}

/*
 * Carries one coupon rule's result between Android components as a Parcelable. The parcel
 * constructor rebuilds an instance by reading the fields in the order writeToParcel writes them:
 * two booleans as single bytes, then the description string.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Outcome of one coupon eligibility rule, with the rule's description.
 */
public class StoreEligibilityRuleResult implements Parcelable {
    public boolean isEligible;
    public boolean showRuleDescriptionIfEligible;
    @Nullable public String description;

    /**
     * Parcel finds this field by name to rebuild instances, so it has to stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<StoreEligibilityRuleResult> CREATOR = new Parcelable.Creator<StoreEligibilityRuleResult>() {
        public StoreEligibilityRuleResult createFromParcel(Parcel in) { return new StoreEligibilityRuleResult(in); }
        public StoreEligibilityRuleResult[] newArray(int size) { return new StoreEligibilityRuleResult[size]; }
    };

    public StoreEligibilityRuleResult() {
    }

    // Parcelling part
    protected StoreEligibilityRuleResult(Parcel in) {
        // The read order has to match the write order, so a new field must go at the same position
        // in both methods.
        this.isEligible = in.readByte() != 0;
        this.showRuleDescriptionIfEligible = in.readByte() != 0;
        this.description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (this.isEligible ? 1 : 0));
        parcel.writeByte((byte) (this.showRuleDescriptionIfEligible ? 1 : 0));
        parcel.writeString(this.description);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

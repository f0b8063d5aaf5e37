/*
 * Carries whether a store is eligible, whether it should still be shown when it is not, and the
 * per-rule results, and passes all of them through a Parcel. Each boolean is written as one byte,
 * 1 for true, and read back with != 0; the typed rule list follows. writeToParcel and the Parcel
 * constructor must keep that same order.
 */
package io.dalvimex.snappy.client.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class StoreEligibilityResult implements Parcelable {
    public static final Creator<StoreEligibilityResult> CREATOR = new Creator<StoreEligibilityResult>() {
        @Override
        public StoreEligibilityResult createFromParcel(Parcel in) {
            return new StoreEligibilityResult(in);
        }

        @Override
        public StoreEligibilityResult[] newArray(int size) {
            return new StoreEligibilityResult[size];
        }
    };
    public boolean shouldShowIfNotEligible = false;

    public boolean isEligible = false;
    @NonNull public List<StoreEligibilityRuleResult> ruleResults = new ArrayList<>();

    public StoreEligibilityResult() { }

    protected StoreEligibilityResult(Parcel in) {
        shouldShowIfNotEligible = in.readByte() != 0;
        isEligible = in.readByte() != 0;
        ruleResults = in.createTypedArrayList(StoreEligibilityRuleResult.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (shouldShowIfNotEligible ? 1 : 0));
        dest.writeByte((byte) (isEligible ? 1 : 0));
        dest.writeTypedList(ruleResults);
    }
}

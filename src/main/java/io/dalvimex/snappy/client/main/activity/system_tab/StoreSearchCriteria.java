/*
 * Holds the state of a store search: an optional text query, an optional map location, a sort
 * order that starts as DISTANCE, and a set of filters. The filter set is a single EnumSet owned by
 * the object. setFilters and copy refill that set in place instead of replacing it, so a reference
 * returned by getFilters stays tied to this object. StoreSearchFilter values cross screens as
 * Parcelables written as their ordinal, and each can build a label from a Context. equals compares
 * all four fields.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.Utils;

import java.util.EnumSet;
import java.util.List;

public class StoreSearchCriteria {

    /**
     * May be null; equals compares it with TextUtils.equals, so two null queries count as equal.
     */
    @Nullable
    public String queryString;

    @Nullable
    public LatLng location;

    /**
     * Package-private with no setter here, so besides copy only code in this package can change
     * it.
     */
    @NonNull
    StoreSortBy sortBy = StoreSortBy.DISTANCE;

    /**
     * Never reassigned; every update clears and refills this same set.
     */
    @NonNull
    private EnumSet<StoreSearchFilter> filters = EnumSet.noneOf(StoreSearchFilter.class);

    /**
     * Clears first, so a null or empty list leaves no filters. Duplicates in the list collapse
     * because an EnumSet holds each constant once. Elements are added one by one, so later changes
     * to the caller's list don't reach this object.
     */
    public void setFilters(@Nullable List<StoreSearchFilter> filters) {
        this.filters.clear();
        if (filters != null) {
            this.filters.addAll(filters);
        }
    }
    public void setQueryString(@Nullable String queryString) {
        this.queryString = queryString;
    }

    /**
     * Returns the live set, not a copy, so a caller that changes it changes these criteria.
     */
    @NonNull
    public EnumSet<StoreSearchFilter> getFilters() {
        return filters;
    }

    public enum StoreSearchFilter implements Parcelable {
        HALF_KM,
        ONE_KM,
        FIVE_KM,
        FIFTEEN_KM,
        HAS_RESERVATION,
        HAS_LINEUP,
        HAS_ORDER,
        HAS_TAKEOUT,
        HAS_ORDER_AHEAD,
        HAS_DELIVERY,
        HAS_DINE_IN,
        PRICE_ONE,
        PRICE_TWO,
        PRICE_THREE,
        PRICE_FOUR,
        HAS_REWARDS;
        /**
         * Reads back the ordinal written by writeToParcel and indexes values(). For example, 5
         * decodes to HAS_LINEUP. The writer and the reader must therefore see the same constant
         * order.
         */
        public static final Creator<StoreSearchFilter> CREATOR = new Creator<StoreSearchFilter>() {
            @Override
            public StoreSearchFilter createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public StoreSearchFilter[] newArray(int size) {
                return new StoreSearchFilter[size];
            }
        };

        /**
         * Distance filters pass their radius to the within_km format string, the service filters
         * use their own strings, and each price level returns literal dollar signs, one per level.
         */
        @NonNull
        public String getDisplayString(@NonNull Context context) {
            switch (this) {
                case HAS_REWARDS:
                    return context.getString(R.string.has_rewards);
                case HALF_KM:
                    return context.getString(R.string.within_km, 0.5);
                case ONE_KM:
                    return context.getString(R.string.within_km, 1D);
                case FIVE_KM:
                    return context.getString(R.string.within_km, 5);
                case FIFTEEN_KM:
                    return context.getString(R.string.within_km, 15);
                case HAS_RESERVATION:
                    return context.getString(R.string.has_reservation);
                case HAS_LINEUP:
                    return context.getString(R.string.has_lineup);
                case HAS_ORDER:
                    return context.getString(R.string.has_order);
                case HAS_TAKEOUT:
                    return context.getString(R.string.has_takeout);
                case HAS_ORDER_AHEAD:
                    return context.getString(R.string.has_order_ahead);
                case HAS_DELIVERY:
                    return context.getString(R.string.has_delivery);
                case HAS_DINE_IN:
                    return context.getString(R.string.has_dine_in);
                case PRICE_ONE:
                    return "$";
                case PRICE_TWO:
                    return "$$";
                case PRICE_THREE:
                    return "$$$";
                case PRICE_FOUR:
                    return "$$$$";
                // Every constant has its own case, so this branch is reached only if a constant is
                // added without one.
                default:
                    return "";
            }
        }

        @Override
        public int describeContents() {
                return 0;
            }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
         }
    }

    public enum StoreSortBy {
        DISTANCE,
        PRICE,
        RATING,
        BEST_MATCH,
    }

    /**
     * Anything that is not a StoreSearchCriteria, including null, fails the instanceof check and
     * is unequal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof StoreSearchCriteria)) {
            return false;
        }

        StoreSearchCriteria that = (StoreSearchCriteria) o;
        return TextUtils.equals(that.queryString, queryString)
                && Utils.isEqual(that.sortBy, sortBy)
                && Utils.isEqual(that.filters, filters)
                && Utils.isEqual(location, that.location);
    }

    /**
     * The filters are copied into this object's own set, so the two objects never share it. LatLng
     * is immutable, so sharing the location reference is enough. that must not be null.
     */
    public void copy(StoreSearchCriteria that) {
        this.queryString = that.queryString;
        this.sortBy = that.sortBy;
        this.filters.clear();
        this.filters.addAll(that.filters);
        this.location = that.location;
    }
}

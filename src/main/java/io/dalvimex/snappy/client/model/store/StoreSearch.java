/*
 * Collects store search parameters from a StoreSearchCriteria: the query text, an optional
 * coordinate, from and to values, the white-label group id and an optional filter. The constructor
 * fills only the group id. Each setSearch call then replaces query, coordinate and filter, and
 * from and to are set directly.
 */
package io.dalvimex.snappy.client.model.store;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.main.activity.system_tab.StoreSearchCriteria;
import io.dalvimex.snappy.util.Utils;

import java.util.EnumSet;

public class StoreSearch {
    @Nullable
    String queryString;
    @Nullable
    StoreGPSCoordinate coordinate;
    public int from;
    public int to;
    public String whiteLabelGroupId;

    /**
     * One flag per feature named by the chosen filters; it is created only when at least one
     * filter is chosen.
     */
    private class SearchFilter {
        boolean orderingSupported;
        boolean orderAheadSupported;
        boolean pickupSupported;
        boolean deliverySupported;
        boolean cpLineupSupported;
        boolean cpReservationSupported;
        boolean dineInSupported;
        boolean inAppPaySupported;
        boolean guestRewardsSupported;
    }

    @Nullable
    private SearchFilter filter;

    public StoreSearch(@NonNull Context context) {
        whiteLabelGroupId = Utils.getWhiteLabelGroupId(context);
    }

    public void setSearch(StoreSearchCriteria criteria) {
        this.queryString = criteria.queryString;
        if (criteria.location != null) {
            // Copies latitude and longitude into a new coordinate; without a location, any
            // previous coordinate is cleared.
            this.coordinate = new StoreGPSCoordinate(criteria.location.latitude, criteria.location.longitude);
        } else {
            this.coordinate = null;
        }

        EnumSet<StoreSearchCriteria.StoreSearchFilter> filters = criteria.getFilters();
        // No chosen filters leaves filter null, rather than an object with every flag false.
        if (filters.size() == 0) {
            this.filter = null;
        } else {
            this.filter = new SearchFilter();
            filter.orderingSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER);
            filter.orderAheadSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_ORDER_AHEAD);
            filter.pickupSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_TAKEOUT);
            filter.deliverySupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_DELIVERY);
            filter.cpLineupSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_LINEUP);
            filter.cpReservationSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_RESERVATION);
            filter.dineInSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_DINE_IN);
            filter.guestRewardsSupported = filters.contains(StoreSearchCriteria.StoreSearchFilter.HAS_REWARDS);
        }
    }
}

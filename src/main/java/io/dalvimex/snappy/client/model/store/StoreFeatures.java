/*
 * Flags for the services a store offers, such as pickup, delivery, ordering, lineups,
 * reservations, dine-in and several reward programs. Most flags default to false, but ordering and
 * dine-in default to true, so a store counts as offering them unless the data says otherwise.
 */
package io.dalvimex.snappy.client.model.store;

public class StoreFeatures {

    /**
     * Every StoreGroup that keeps its default features shares this one instance, so writing to its
     * public fields changes them for all of those groups.
     */
    static StoreFeatures EMPTY = new StoreFeatures();

    private boolean pickupSupported = false;
    private boolean deliverySupported = false;
    private boolean orderingSupported = true;

    private boolean cpLineupSupported = false;
    private boolean orderAheadSupported = false;
    private boolean cpReservationSupported = false;
    public boolean membershipSupported = false;

    public boolean beaconSupported = false;

    public boolean dineInSupported = true;

    public boolean serviceRequestSupported = false;

    public boolean guestRewardsSupported = false;

    public boolean inStoreLineupSupported = false;

    public boolean couponSupported = false;

    public boolean rewardsPunchCardSupported = false;
    public boolean storeFeedbackSupported = false;


    public boolean isPickupSupported() {
        return pickupSupported;
    }

    public boolean isDeliverySupported() {
        return deliverySupported;
    }

    public boolean isOrderingSupported() {
        return orderingSupported;
    }

    public boolean isCpLineupSupported() {
        return cpLineupSupported;
    }

    public boolean isOrderAheadSupported() {
        return orderAheadSupported;
    }

    public boolean isCpReservationSupported() {
        return cpReservationSupported;
    }

    public boolean isDineInSupported() {
        return dineInSupported;
    }

    /**
     * True when at least one of the punch card, coupon, guest rewards or membership flags is set;
     * with the defaults it is false.
     */
    public boolean hasAnyTypeOfRewards() {
        return rewardsPunchCardSupported || couponSupported || guestRewardsSupported || membershipSupported;
    }

}

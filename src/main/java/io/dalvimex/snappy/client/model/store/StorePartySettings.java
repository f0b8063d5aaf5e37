package io.dalvimex.snappy.client.model.store;

/**
 * Reservation and lineup limits for a store. The getters clamp the stored minimums, so callers
 * never get a party size below 1 or a negative number of minutes ahead.
 */
public class StorePartySettings {

    public static StorePartySettings EMPTY = new StorePartySettings();

    private int minimalGuestsForCPReservation = 1;

    private int minimalMinutesAheadForCPReservation = 0;

    public int lineupDistance = 30;

    public int getMinimumReservationPartySize() {
        // A stored 0 or -3 gives 1; a stored 4 gives 4.
        return minimalGuestsForCPReservation < 1 ? 1 : minimalGuestsForCPReservation;
    }

    public int getMinimumMinutesAheadForReservation() {
        return Math.max(0, minimalMinutesAheadForCPReservation);
    }

}

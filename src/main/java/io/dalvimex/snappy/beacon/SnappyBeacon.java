package io.dalvimex.snappy.beacon;

import androidx.annotation.NonNull;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;

/**
 * One ranged beacon of a store. The Eddystone-UID instance id (6 bytes, the beacon layout's
 * second identifier) holds the store id in its first 4 bytes and the table id in its last 2.
 * A reading expires EXPIRE_MILLIS after it was made or last renewed.
 */
public class SnappyBeacon implements Comparable<SnappyBeacon> {
    private static final long EXPIRE_MILLIS = 30 * 1000;

    public int storeId;
    public int tableId;
    public double distance;
    private long expireTime;

    /**
     * @throws IllegalArgumentException when the beacon has no 6-byte instance id
     */
    public SnappyBeacon(@NonNull Beacon beacon) {
        Identifier instance = beacon.getId2();
        byte[] bytes = instance == null ? null : instance.toByteArray();
        if (bytes == null || bytes.length != 6) {
            throw new IllegalArgumentException("Not a store beacon: " + beacon);
        }
        storeId = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        tableId = ((bytes[4] & 0xff) << 8) | (bytes[5] & 0xff);
        distance = beacon.getDistance();
        updateExpireTime();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expireTime;
    }

    public void updateExpireTime() {
        expireTime = System.currentTimeMillis() + EXPIRE_MILLIS;
    }

    /** The closer beacon comes first. */
    @Override
    public int compareTo(@NonNull SnappyBeacon other) {
        return Double.compare(distance, other.distance);
    }

    @NonNull
    @Override
    public String toString() {
        return "SnappyBeacon{store=" + storeId + ", table=" + tableId + ", distance=" + distance + "}";
    }
}

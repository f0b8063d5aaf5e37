/*
 * Holds the ids of detected stores, ordered closest first by the caller, and a closest table id
 * per store, behind synchronized methods so a scanning thread can write while other threads read.
 * Absent values are reported as -1.
 */
package io.dalvimex.snappy.beacon;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This holds common data such as closest table and store id, and these are accessed by multiple threads,
 * so calling methods are synchronized, because beacon processing logic is done in separate thread.
 */
public class SnappyBeaconManager {
    @NonNull List<Integer> detectedStoreIds = new ArrayList<>();
    @NonNull private Map<Integer, Integer> closestTableForStore = new HashMap<>();

    /**
     * Contents are replaced in place, keeping the given order, so getClosestStore returns whatever
     * id was passed first.
     */
    public synchronized void setDetectedStoreIds(@NonNull List<Integer> storeIds) {
        detectedStoreIds.clear();
        detectedStoreIds.addAll(storeIds);
    }

    public synchronized List<Integer> getDetectedStoreIds() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<>(detectedStoreIds);
    }

    public synchronized int getClosestStore() {
        if (detectedStoreIds.isEmpty()) {
            return -1;
        }
        return detectedStoreIds.get(0);
    }

    public synchronized void setClosestTableForStore(int storeId, int tableId) {
        // A negative table id removes the entry, e.g. setting store 5 to -1 makes a later lookup
        // of store 5 return -1.
        if (tableId < 0) {
            closestTableForStore.remove(storeId);
        } else {
            closestTableForStore.put(storeId, tableId);
        }
    }

    public synchronized int getClosestTableForStore(int storeId) {
        Integer tableId = closestTableForStore.get(storeId);
        if (tableId == null) {
            return -1;
        }
        return tableId;
    }

    public synchronized int getClosestTableForStore(String storeIdStr) {
        // Null or non-numeric input such as "abc" lands in the catch and yields -1.
        try {
            return getClosestTableForStore(Integer.parseInt(storeIdStr));
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized void clear() {
        detectedStoreIds.clear();
        closestTableForStore.clear();
    }
}

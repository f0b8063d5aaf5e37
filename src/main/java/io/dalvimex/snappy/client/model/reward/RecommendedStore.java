/*
 * Read-only holder for a suggested store. Its fields are private, with getters and no setters or
 * constructor, so code outside the class cannot change them once they are set.
 */
package io.dalvimex.snappy.client.model.reward;

import androidx.annotation.Nullable;

import io.dalvimex.snappy.client.model.store.StoreGPSCoordinate;

/**
 * A nearby store suggested after a payment.
 */
public class RecommendedStore {
    private String storeId;
    @Nullable private String storeImgUrl;
    private String storeName;
    @Nullable private StoreGPSCoordinate gpsCoordinate;
    @Nullable private String address;
    /**
     * Holds 0 when never set, since that is the Java default for a float.
     */
    private float userRating;

    public String getStoreId() {
        return storeId;
    }

    @Nullable
    public String getStoreImgUrl() {
        return storeImgUrl;
    }

    public String getStoreName() {
        return storeName;
    }

    @Nullable
    public StoreGPSCoordinate getGpsCoordinate() {
        return gpsCoordinate;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    public float getUserRating() {
        return userRating;
    }
}

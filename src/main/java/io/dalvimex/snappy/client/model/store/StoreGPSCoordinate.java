/*
 * Immutable pair of latitude and longitude, set once in the constructor and only read after that,
 * for example when opening a map.
 */
package io.dalvimex.snappy.client.model.store;

/**
 * A store's position in degrees.
 */
public class StoreGPSCoordinate {
    private double latitude;
    private double longitude;

    public StoreGPSCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

// Stand-in for the legacy Places SDK API (com.google.android.libraries.places.api). The served
// Places releases lack members the app calls. It answers from a small place list shipped as
// places.json next to Places.class, not from a network service.
package com.google.android.libraries.places.api.model;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place as fetched. Only the fields asked for in the request are filled.
 */
public final class Place {

    /**
     * The fields a fetch can ask for.
     */
    public enum Field {
        ID,
        NAME,
        LAT_LNG
    }

    @Nullable
    private final LatLng latLng;

    public Place(@Nullable LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * The place's position, or null when LAT_LNG was not asked for.
     */
    @Nullable
    public LatLng getLatLng() {
        return latLng;
    }
}

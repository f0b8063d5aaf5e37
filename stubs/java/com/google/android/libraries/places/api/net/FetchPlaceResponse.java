// Stand-in for the legacy Places SDK API (com.google.android.libraries.places.api). The served
// Places releases lack members the app calls. It answers from a small place list shipped as
// places.json next to Places.class, not from a network service.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

/**
 * The place a fetch found.
 */
public final class FetchPlaceResponse {

    private final Place place;

    public FetchPlaceResponse(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}

// Stand-in for the legacy Places SDK API (com.google.android.libraries.places.api). The served
// Places releases lack members the app calls. It answers from a small place list shipped as
// places.json next to Places.class, not from a network service.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/**
 * Autocomplete and place look-up, made by Places.createClient.
 */
public interface PlacesClient {

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}

// Stand-in for the legacy Places SDK API (com.google.android.libraries.places.api). The served
// Places releases lack members the app calls. It answers from a small place list shipped as
// places.json next to Places.class, not from a network service.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Entry point: initialize once with an API key, then create clients.
 */
public final class Places {

    private static String apiKey;
    private static boolean initialized;
    private static PlaceData[] places;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
        initialized = true;
    }

    /**
     * @throws IllegalStateException when initialize has not run yet.
     */
    public static synchronized PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        if (places == null) {
            places = loadPlaces();
        }
        return new LocalPlacesClient(places);
    }

    private static PlaceData[] loadPlaces() {
        try (InputStream in = Places.class.getResourceAsStream("places.json")) {
            if (in == null) {
                throw new IllegalStateException("places.json is missing from the class path");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            return new Gson().fromJson(reader, PlaceData[].class);
        } catch (IOException e) {
            throw new IllegalStateException("places.json could not be read", e);
        }
    }

    /** One entry of places.json. The address begins with the name for a street address. */
    private static final class PlaceData {
        String id;
        String name;
        String address;
        String country;
        String[] types;
        double lat;
        double lng;

        /** The address less the leading name, e.g. "Toronto, ON, Canada". */
        String secondaryText() {
            return address.startsWith(name + ", ") ? address.substring(name.length() + 2) : address;
        }
    }

    private static final class LocalPlacesClient implements PlacesClient {
        private final PlaceData[] places;

        LocalPlacesClient(PlaceData[] places) {
            this.places = places;
        }

        /**
         * Places whose name or address contains the query, ignoring case, within the country and
         * type asked for, in list order, those inside the location bias first. A blank query
         * matches nothing.
         */
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            String query = request.getQuery() == null ? "" : request.getQuery().trim();
            String needle = query.toLowerCase(Locale.ROOT);
            List<AutocompletePrediction> predictions = new ArrayList<>();
            int inBias = 0;
            if (!needle.isEmpty()) {
                for (PlaceData place : places) {
                    if (request.getCountry() != null && !request.getCountry().equalsIgnoreCase(place.country)) continue;
                    if (request.getTypeFilter() != null
                            && !Arrays.asList(place.types).contains(request.getTypeFilter().name().toLowerCase(Locale.ROOT))) continue;
                    if (place.name.toLowerCase(Locale.ROOT).contains(needle)
                            || place.address.toLowerCase(Locale.ROOT).contains(needle)) {
                        AutocompletePrediction prediction = new AutocompletePrediction(place.id, place.name, place.secondaryText(), query);
                        if (request.getLocationBias() != null
                                && request.getLocationBias().getBounds().contains(new LatLng(place.lat, place.lng))) {
                            predictions.add(inBias++, prediction);
                        } else {
                            predictions.add(prediction);
                        }
                    }
                }
            }
            return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
        }

        /**
         * The place with the request's id; an unknown id fails with an ApiException.
         */
        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            for (PlaceData place : places) {
                if (place.id.equals(request.getPlaceId())) {
                    LatLng latLng = request.getPlaceFields().contains(Place.Field.LAT_LNG)
                            ? new LatLng(place.lat, place.lng) : null;
                    return Tasks.forResult(new FetchPlaceResponse(new Place(latLng)));
                }
            }
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.ERROR, "No place with id " + request.getPlaceId())));
        }
    }
}

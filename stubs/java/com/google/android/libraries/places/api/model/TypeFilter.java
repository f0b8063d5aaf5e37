// Stand-in for the legacy Places SDK API (com.google.android.libraries.places.api). The served
// Places releases lack members the app calls. It answers from a small place list shipped as
// places.json next to Places.class, not from a network service.
package com.google.android.libraries.places.api.model;

/**
 * Limits autocomplete to one kind of place.
 */
public enum TypeFilter {
    /** Street addresses. */
    ADDRESS
}

// Stand-in for the legacy Places SDK API (com.google.android.libraries.places.api). The served
// Places releases lack members the app calls. It answers from a small place list shipped as
// places.json next to Places.class, not from a network service.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * One place matching an autocomplete query: its name as the primary text and the rest of its
 * address as the secondary text.
 */
public final class AutocompletePrediction {

    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final String query;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, String query) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getPrimaryText(@Nullable CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    public CharSequence getSecondaryText(@Nullable CharacterStyle matchStyle) {
        return styled(secondaryText, matchStyle);
    }

    public CharSequence getFullText(@Nullable CharacterStyle matchStyle) {
        return styled(primaryText + ", " + secondaryText, matchStyle);
    }

    /**
     * The text with matchStyle on each place the query occurs, ignoring case; plain text when
     * matchStyle is null.
     */
    private CharSequence styled(String text, @Nullable CharacterStyle matchStyle) {
        if (matchStyle == null || query.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        String needle = query.toLowerCase(Locale.ROOT);
        for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
            spannable.setSpan(CharacterStyle.wrap(matchStyle), at, at + needle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}

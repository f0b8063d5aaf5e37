package io.dalvimex.snappy.util.ui.rating;

import android.content.Context;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;

/**
 * A short question (category "S"), answered with whole stars.
 */
public class ShortRatingView extends RatingView {
    @NonNull private final RatingBar ratingBar;

    public ShortRatingView(@NonNull Context context) {
        super(context, R.layout.view_short_rating);
        ratingBar = findViewById(R.id.rating_view_bar);
    }

    /**
     * The number of stars given, e.g. "4", or null when none are.
     */
    @Nullable
    @Override
    public String getAnswer() {
        int stars = Math.round(ratingBar.getRating());
        return stars > 0 ? Integer.toString(stars) : null;
    }
}

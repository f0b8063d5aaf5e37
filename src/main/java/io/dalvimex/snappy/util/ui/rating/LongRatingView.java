package io.dalvimex.snappy.util.ui.rating;

import android.content.Context;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;

/**
 * A long question (category "L"), answered in a few lines of text.
 */
public class LongRatingView extends RatingView {
    @NonNull private final EditText answer;

    public LongRatingView(@NonNull Context context) {
        super(context, R.layout.view_long_rating);
        answer = findViewById(R.id.rating_view_answer);
    }

    /**
     * The text typed, trimmed, or null when it is blank.
     */
    @Nullable
    @Override
    public String getAnswer() {
        String text = answer.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }
}

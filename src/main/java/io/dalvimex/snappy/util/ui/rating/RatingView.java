package io.dalvimex.snappy.util.ui.rating;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.rating.StoreRating;
import io.dalvimex.snappy.client.model.store.StoreREST;

/**
 * One question of a store's rating form: its name on top and, below it, the way to answer it,
 * which each subclass supplies with its layout.
 */
public abstract class RatingView extends LinearLayout {
    @NonNull private final TextView title;
    @Nullable private StoreRating.StoreRatingItem ratingDefinition;

    /**
     * @param layoutId a merge layout holding R.id.rating_view_title and the answer views
     */
    protected RatingView(@NonNull Context context, @LayoutRes int layoutId) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, layoutId, this);
        title = findViewById(R.id.rating_view_title);
    }

    /**
     * Shows the question's name in the current store's language (the first translation when that
     * language has none), or its code when it has no name at all.
     */
    public void setRatingDefinition(@NonNull StoreRating.StoreRatingItem ratingDefinition) {
        this.ratingDefinition = ratingDefinition;
        StoreREST store = SnappySingleton.getStore();
        String languageCode = store == null ? null
                : SnappySingleton.getLanguageCodeForStore(getContext(), store.getStoreId(), true);
        String name = ratingDefinition.getName(languageCode);
        title.setText(name != null ? name : ratingDefinition.code);
    }

    /**
     * The code of the question answered here; null until setRatingDefinition.
     */
    @Nullable
    public String getRatingCode() {
        return ratingDefinition == null ? null : ratingDefinition.code;
    }

    /**
     * The user's answer as text, or null while the question is unanswered.
     */
    @Nullable
    public abstract String getAnswer();
}

/*
 * Shows a store's feedback questions, fetched by store id from the REST client, and closes with or
 * without a feedback result. onCreate shows a loading state and requests the ratings. Both the
 * success and error callbacks hide it and call initRatings, with null on error. initRatings builds
 * a ShortRatingView or LongRatingView for each question in two containers and collects every view
 * in ratingViews. The back button calls onFinish(false) and the submit button calls
 * onFinish(true); only the latter sets RESULT_OK.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.rating.StoreRating;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.ui.rating.LongRatingView;
import io.dalvimex.snappy.util.ui.rating.RatingView;
import io.dalvimex.snappy.util.ui.rating.ShortRatingView;

import java.util.ArrayList;
import java.util.List;

public class StoreFeedbackActivity extends SnappyActivity {

    public static final String INTENT_STORE_ID = "storeId";

    /**
     * Every rating view built from the fetched questions, short ones first, then long ones, each
     * in list order.
     */
    List<RatingView> ratingViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_feedback);

        ActionBar actionBar = getSupportActionBar();
        // Emptied on each onCreate so the list only holds views built for this screen.
        ratingViews.clear();
        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_exit);
            View actionBarView = actionBar.getCustomView();
            View actionBarBack = actionBarView.findViewById(R.id.action_bar_back);
            actionBarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFinish(false);
                }
            });

            ((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText(R.string.feedback_title);
            actionBarView.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
        }

        // The id is passed to the request as read, including when the extra is absent.
        String storeId = getIntent().getStringExtra(INTENT_STORE_ID);

        showLoading();
        SnappyRESTClient.getStoreRatings(this, storeId, new SnappyRequestCallback<StoreRating>() {
            @Override
            public void onSuccess(@Nullable StoreRating storeRating, @Nullable Header[] headers, int statusCode) {
                // When the inherited isInitialized flag is false, the callback returns early and
                // leaves the loading state and views as they were.
                if(!isInitialized) {
                    return;
                }
                hideLoading();
                initRatings(storeRating);
            }

            @Override
            public void onError(@NonNull ErrorREST error) {
                if(!isInitialized) {
                    return;
                }
                hideLoading();
                // A failed request is shown like a store with no questions: the rating container
                // is hidden.
                initRatings(null);
            }
        });

        findViewById(R.id.rating_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish(true);
            }
        });
    }

    private void initRatings(@Nullable StoreRating ratings) {
        View ratingContainer = findViewById(R.id.rating_container);
        // A null response or one whose isEmpty() is true hides the whole rating area.
        if(ratings != null && !ratings.isEmpty()) {
            ratingContainer.setVisibility(View.VISIBLE);
            LinearLayout shortRatingContainer = findViewById(R.id.short_rating_container);
            LinearLayout longRatingContainer = findViewById(R.id.long_rating_container);

            List<StoreRating.StoreRatingItem> shortQuestions = ratings.getShortQuestions();
            List<StoreRating.StoreRatingItem> longQuestions = ratings.getLongQuestions();
            // Each group is shown only when it has questions, so a store with just long questions
            // shows no empty short section.
            if(shortQuestions.isEmpty()) {
                shortRatingContainer.setVisibility(View.GONE);
            } else {
                shortRatingContainer.setVisibility(View.VISIBLE);
                initShortQuestions(shortRatingContainer, shortQuestions);
            }
            if(longQuestions.isEmpty()) {
                longRatingContainer.setVisibility(View.GONE);
            } else {
                longRatingContainer.setVisibility(View.VISIBLE);
                initLongQuestions(longRatingContainer, longQuestions);
            }
        } else {
            ratingContainer.setVisibility(View.GONE);
        }
    }

    private void initShortQuestions(LinearLayout container, List<StoreRating.StoreRatingItem> shortQuestions) {
        // Each view spans the width and gets a top margin of R.dimen.padding pixels, spacing it
        // from the view above.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        for(StoreRating.StoreRatingItem item : shortQuestions) {
            ShortRatingView view = new ShortRatingView(this);
            view.setRatingDefinition(item);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, padding, 0, 0);
            container.addView(view, layoutParams);
            ratingViews.add(view);
        }
    }
    private void initLongQuestions(LinearLayout container, List<StoreRating.StoreRatingItem> longQuestions) {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding);
        for(StoreRating.StoreRatingItem item : longQuestions) {
            LongRatingView view = new LongRatingView(this);
            view.setRatingDefinition(item);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, padding, 0, 0);
            container.addView(view, layoutParams);
            ratingViews.add(view);
        }
    }

    /**
     * Without feedback no result is set, so the caller gets the default canceled result.
     */
    private void onFinish(boolean withFeedback) {
        if(withFeedback) {
            setResult(RESULT_OK);
        }
        finish();
        // Called right after finish() so the closing uses the slide-right animation.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}

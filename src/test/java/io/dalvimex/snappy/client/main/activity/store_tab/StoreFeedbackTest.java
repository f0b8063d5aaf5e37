/*
 * Rates the store through the feedback screen, opened from a loaded store home. The test waits for
 * three short questions and one long one, sets star ratings of 5, 4 and 3 and a text answer, and
 * checks that each RatingView reports its answer as text. Submitting sets RESULT_OK, and returning
 * that result to the home shows the thank-you toast.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.ui.rating.RatingView;

public class StoreFeedbackTest extends AppTest {

    @Test
    public void rateTheStoreWithShortAndLongAnswers() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        click(home.findViewById(R.id.store_home_feedback));
        StoreFeedbackActivity feedback = next(StoreFeedbackActivity.class);
        ViewGroup shortQuestions = feedback.findViewById(R.id.short_rating_container);
        ViewGroup longQuestions = feedback.findViewById(R.id.long_rating_container);
        until("the store's questions", () -> shortQuestions.getChildCount() == 3 && longQuestions.getChildCount() == 1);
        String[] titles = {"Food", "Service", "Ambiance"};
        for (int i = 0; i < 3; i++) {
            RatingView question = (RatingView) shortQuestions.getChildAt(i);
            assertEquals(titles[i], ((TextView) question.findViewById(R.id.rating_view_title)).getText().toString());
            ((RatingBar) question.findViewById(R.id.rating_view_bar)).setRating(5 - i);
            assertEquals(Integer.toString(5 - i), question.getAnswer());
        }
        RatingView comments = (RatingView) longQuestions.getChildAt(0);
        assertEquals("What could we do better?", ((TextView) comments.findViewById(R.id.rating_view_title)).getText().toString());
        ((EditText) comments.findViewById(R.id.rating_view_answer)).setText("More patio heaters");
        assertEquals("More patio heaters", comments.getAnswer());

        click(feedback.findViewById(R.id.rating_submit));
        // The result code is read from the activity's shadow before returnResult passes it back to
        // the home.
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        returnResult(home, feedback);
        assertEquals(home.getString(R.string.feedback_thankyou), ShadowToast.getTextOfLatestToast());
    }
}

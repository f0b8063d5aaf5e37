/*
 * Starts ReservationDoneActivity from an explicit intent and checks that it shows its text with no
 * loading block.
 */
package io.dalvimex.snappy.client.main.activity.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;

public class ReservationDoneTest extends AppTest {

    /** Nothing in the app opens it: started as the OS starts a declared activity. */
    @Test
    public void declaredAndOpensItsScreen() {
        Intent intent = new Intent().setClassName(app, ReservationDoneActivity.class.getName());
        // Resolving the intent through the package manager shows that the activity is declared in
        // the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        ReservationDoneActivity done = launch(ReservationDoneActivity.class, intent);
        settle();
        ArrayList<View> shown = new ArrayList<>();
        done.getWindow().getDecorView().findViewsWithText(shown, done.getString(R.string.reservation_done), View.FIND_VIEWS_WITH_TEXT);
        // The reservation_done text must be found exactly once and must be visible, not only
        // inflated.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).isShown());
        assertFalse(done.isBlockLoading());
    }
}

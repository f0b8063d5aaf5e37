/*
 * Drives the reservation form through the UI of a signed-in store home: book a table, reopen and
 * change it, then cancel it, plus checks of refused input and of the tag category filter. Shared
 * helpers open the form, open the tag dialog, read the chip texts and press the latest dialog's
 * positive button, and each waits with until so the next step sees loaded data. Before each test
 * the default JVM and Joda zones are set to the store's zone, and after it they are put back, so
 * the wheel picks and the slot hours compared match the times the form sends and loads.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.blackbox_vision.wheelview.view.WheelView;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.GuestTag;

public class ReservationTest extends AppTest {
    /**
     * Default zone of the machine running the tests, saved before each test so both defaults can
     * be restored; without the restore, other tests in the same JVM would run in the store's zone.
     */
    private TimeZone hostZone;

    /** The phone is where the store is: times go out and come back in the store's zone. */
    @Before
    public void inStoreZone() {
        hostZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        // Joda keeps its own default zone, separate from java.util.TimeZone, so both must be set
        // for code that uses either.
        DateTimeZone.setDefault(DateTimeZone.forID("America/Toronto"));
    }

    @After
    public void backToHostZone() {
        TimeZone.setDefault(hostZone);
        // The Joda default is rebuilt from the saved JVM zone rather than saved on its own.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(hostZone));
    }

    /** Drags a wheel up by whole items, as a finger would, and lets go. */
    private static void turn(WheelView wheel, int items) {
        // One wheel item's height in pixels: 18sp scaled by the display metrics, times 2.2,
        // rounded. For example, where 18sp is 18px, one item is round(39.6) = 40px, so turn(wheel,
        // 2) drags from y=200 to y=120.
        float item = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                wheel.getResources().getDisplayMetrics()) * 2.2f);
        // A positive count moves the finger up, to a smaller y, and a negative count moves it
        // down; with 40px items, -1 ends at y=240.
        float y = 200 - items * item;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, y, 0));
        // The finger stays at the same y for a further second before lifting, so the gesture ends
        // at rest rather than mid-motion.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** The free time slot buttons, each tagged with its hour. */
    private static ViewGroup slots(ReservationActivity form) {
        return form.findViewById(R.id.button_selector_container);
    }

    /**
     * Finds the slot button whose R.id.tag_button_data tag equals the given hour, such as 19.0 or
     * 20.5. It returns null when no button matches, and callers poll on that null while the slots
     * load.
     */
    private static View slot(ReservationActivity form, double hour) {
        ViewGroup slots = slots(form);
        for (int i = 0; i < slots.getChildCount(); i++) {
            // Double.equals compares type as well as value, so a tag stored as an Integer or a
            // Float never matches.
            if (Double.valueOf(hour).equals(slots.getChildAt(i).getTag(R.id.tag_button_data))) {
                return slots.getChildAt(i);
            }
        }
        return null;
    }

    /** From the store home, as the user taps to book a table; waits for the store's tags. */
    private ReservationActivity openForm(StoreHomeActivity home) {
        View book = home.findViewById(R.id.store_home_reservation_button);
        until("the reservation button", () -> book.getVisibility() == View.VISIBLE);
        click(book);
        ReservationActivity form = next(ReservationActivity.class);
        // The tag chips leave the screen until the store's guest tags have loaded.
        until("the form", () -> form.findViewById(R.id.add_tag) != null && form.findViewById(R.id.add_tag).isShown());
        return form;
    }

    private static AlertDialog openTags(ReservationActivity form) {
        click(form.findViewById(R.id.add_tag));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tagList = dialog.findViewById(R.id.tag_list);
        // Waits for exactly five tags in the adapter and at least one laid-out row, because
        // callers click getChildAt(0), which is null while the list has data but no child views.
        until("the guest tags on screen", () -> tagList.getAdapter().getCount() == 5 && tagList.getChildCount() > 0);
        return dialog;
    }

    private static List<String> chips(ReservationActivity form) {
        ChipGroup group = form.findViewById(R.id.tags_group);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Casts every child to Chip, including the trailing edit-tags chip, which the first
            // test expects as the last text.
            texts.add(((Chip) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void bookChangeAndCancel() {
        StoreHomeActivity home = launchSignedIn();
        ReservationActivity form = openForm(home);

        // Opening the date container brings up the party-size and date wheels, which must be
        // turned before done is pressed.
        click(form.findViewById(R.id.reservation_date_container));
        turn(form.findViewById(R.id.reservation_party_size_wheel), 2);
        turn(form.findViewById(R.id.reservation_date_wheel), 2);
        assertEquals(form.getString(R.string.number_of_people, 4),
                ((TextView) form.findViewById(R.id.reservation_summary_info)).getText().toString().split(",")[0]);
        click(form.findViewById(R.id.reservation_done_button));
        // A slot tagged 0.0 appearing shows that the day's times have loaded; the 19.0 slot is
        // then picked.
        until("the times of that day", () -> slot(form, 0.0) != null);
        click(slot(form, 19.0));

        AlertDialog tagDialog = openTags(form);
        ListView tagList = tagDialog.findViewById(R.id.tag_list);
        tagList.performItemClick(tagList.getChildAt(0), 0, 0);
        confirm();
        // After confirming the first tag row, the chip group holds Birthday followed by the
        // edit-tags chip.
        assertEquals(List.of("Birthday", form.getString(R.string.lb_edit_tags)), chips(form));
        ((EditText) form.findViewById(R.id.reservation_additional_request)).setText("Quiet corner");
        click(form.findViewById(R.id.reservation_bottom_bar));
        confirm();
        until("the booking", form::isFinishing);
        // Hands the finished form's result back to the home, which shows the success toast and
        // reloads its reservation cards.
        returnResult(home, form);
        assertEquals(home.getString(R.string.create_reservation_success), ShadowToast.getTextOfLatestToast());

        ViewGroup cards = home.findViewById(R.id.reservation_listview);
        until("the reservation card", () -> cards.getChildCount() == 1);
        assertEquals(home.getString(R.string.reservation_card_party_size, 4),
                ((TextView) cards.findViewById(R.id.reservation_card_party_size)).getText().toString());

        click(cards.findViewById(R.id.reservation_card_container));
        ReservationActivity edit = next(ReservationActivity.class);
        until("free times", () -> slots(edit).getChildCount() > 0);
        // Reopening the card preselects the booked 19.0 slot and restores the request text; the
        // tags arrive later, hence the wait that follows.
        assertEquals(19.0, (Double) edit.availableTimeScroll.getSelectedData(), 0);
        assertEquals("Quiet corner", ((EditText) edit.findViewById(R.id.reservation_additional_request)).getText().toString());
        until("its tags", () -> chips(edit).contains("Birthday"));
        click(edit.findViewById(R.id.reservation_date_container));
        // One item down on the party-size wheel takes the party from 4 to 3, which the changed
        // card is later checked against.
        turn(edit.findViewById(R.id.reservation_party_size_wheel), -1);
        click(edit.findViewById(R.id.reservation_done_button));
        // Waits for the form to stop blocking while it reloads the times, before picking the 20.5
        // slot.
        until("the times again", () -> !edit.isBlockLoading());
        click(slot(edit, 20.5));
        click(edit.findViewById(R.id.reservation_bottom_bar));
        confirm();
        until("the change", edit::isFinishing);
        returnResult(home, edit);
        assertEquals(home.getString(R.string.update_reservation_success), ShadowToast.getTextOfLatestToast());
        until("the changed card", () -> cards.getChildCount() == 1 && ((TextView) cards.findViewById(R.id.reservation_card_party_size))
                .getText().toString().equals(home.getString(R.string.reservation_card_party_size, 3)));

        click(cards.findViewById(R.id.reservation_card_container));
        ReservationActivity cancel = next(ReservationActivity.class);
        // The delete button sits in the custom action bar view. Once it is confirmed and the
        // result returned, the home hides its reservation list because none are left.
        click(cancel.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_delete));
        confirm();
        until("the cancel", cancel::isFinishing);
        returnResult(home, cancel);
        View list = home.findViewById(R.id.store_home_reservation_list);
        until("no reservations", () -> list.getVisibility() == View.GONE);
    }

    @Test
    public void shortPhoneOrEmptyNameIsRefused() {
        ReservationActivity form = openForm(launchSignedIn());
        EditText name = form.findViewById(R.id.reservation_name);
        EditText mobile = form.findViewById(R.id.reservation_mobile);
        name.setText("");
        // An empty name and a six-digit number both get field errors; the submit is refused before
        // any confirmation dialog opens, and the form stays open.
        mobile.setText("416555");
        click(form.findViewById(R.id.reservation_bottom_bar));
        assertNotNull(name.getError());
        assertNotNull(mobile.getError());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(form.isFinishing());
    }

    @Test
    public void unknownCategoryChipShowsTagsWithoutCategory() {
        ReservationActivity form = openForm(launchSignedIn());
        AlertDialog tagDialog = openTags(form);
        ListView tagList = tagDialog.findViewById(R.id.tag_list);
        ChipGroup filters = tagDialog.findViewById(R.id.filter_container);
        // The last filter chip is the Unknown category.
        Chip unknown = (Chip) filters.getChildAt(filters.getChildCount() - 1);
        assertEquals("Unknown", unknown.getText().toString());
        click(unknown);
        // Waits for the count to move off five, then expects exactly one tag to be left: the
        // ALLERGY tag, which has no category.
        until("the filtered tags", () -> tagList.getAdapter().getCount() != 5);
        assertEquals(1, tagList.getAdapter().getCount());
        assertEquals("ALLERGY", ((GuestTag) tagList.getAdapter().getItem(0)).tagCode);
    }
}

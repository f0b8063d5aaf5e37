/*
 * Walks the wait-list flow against the fake backend. Another party is seeded into store 9026's
 * line so the home has line sizes to show. The signed-in user joins through the form, sees their
 * place on the detail screen and on a card on the store home, and then leaves from that card. The
 * form is first submitted with an empty mobile to show that it stays open with a toast. Each
 * screen's result is passed back to the home so that the card appears and later disappears.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class LineupTest extends AppTest {

    /**
     * Reads a view's text as a plain String, and throws ClassCastException if the id is not a
     * TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void joinSeePositionThenLeave() {
        backend.lineUp("9026", "Sam", 3);
        StoreHomeActivity home = launchSignedIn();
        View lineSize = home.findViewById(R.id.line_size_container);
        // The line sizes load asynchronously, so their container is tapped only once it is
        // visible.
        until("the line sizes", () -> lineSize.getVisibility() == View.VISIBLE);
        click(lineSize);

        LineupActivity form = next(LineupActivity.class);
        assertEquals("Alex Martin", text(form, R.id.lineup_name));
        // One tap of the add button raises the party size, which the detail later shows as 3.
        form.findViewById(R.id.add_remove_item_add_button).performClick();
        ((EditText) form.findViewById(R.id.lineup_extra_requests)).setText("Window seat");
        // The prefilled mobile is kept so that it can be restored after the empty-number check.
        EditText mobile = form.findViewById(R.id.lineup_mobile);
        String phone = mobile.getText().toString();
        mobile.setText("");
        click(form.findViewById(R.id.action_bar_join));
        assertEquals(form.getString(R.string.invalid_mobile_title), ShadowToast.getTextOfLatestToast());
        // An empty mobile leaves the form open instead of joining the line.
        assertFalse(form.isFinishing());

        mobile.setText(phone);
        click(form.findViewById(R.id.action_bar_join));
        LineupDetailActivity detail = next(LineupDetailActivity.class);
        assertEquals("1", text(detail, R.id.lineup_position));
        assertEquals("16 min", text(detail, R.id.lineup_wait_time));
        assertEquals("Alex Martin - Party of 3", text(detail, R.id.lineup_name_party));
        assertEquals("Window seat", text(detail, R.id.lineup_extra_requests));
        // The generated code is kept so it can be matched against the card on the home.
        String code = text(detail, R.id.lineup_code);
        // Handing the form's result to the home makes it show the lineup card.
        returnResultOf(home, form);

        View card = home.findViewById(R.id.lineup_detail_container);
        until("the lineup card", () -> card.getVisibility() == View.VISIBLE);
        assertEquals(code, text(home, R.id.lineup_card_code));
        assertEquals("1", text(home, R.id.lineup_card_position));

        click(card);
        LineupDetailActivity mine = next(LineupDetailActivity.class);
        click(mine.findViewById(R.id.action_bar_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("leaving the line", mine::isFinishing);
        returnResult(home, mine);
        // After leaving, the home shows the line sizes again and hides the card.
        until("the line sizes again", () -> lineSize.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card.getVisibility());
    }
}

/*
 * Walks from the store home's user icon to the saved-card list. It adds a card through the scanner
 * screen, answering with a scan result of its own, and deletes the first card, checking the masked
 * numbers and card icons in the list.
 */
package io.dalvimex.snappy.client.main.activity.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.account.UserProfileActivity;

public class SavedCardsTest extends AppTest {

    /**
     * Returns the masked number in the list row at that position; the row must already be laid out
     * as a child of the list.
     */
    private static String number(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.credit_card_number)).getText().toString();
    }

    private static int icon(ListView list, int position) {
        // Robolectric's shadow records which drawable resource the icon was created from, so the
        // card type can be compared by resource id.
        return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.credit_card_icon)).getDrawable()).getCreatedFromResId();
    }

    /** The account's saved cards: listed, one added by scanning it, one deleted by swiping it. */
    @Test
    public void listAddAndDelete() {
        click(launchSignedIn().findViewById(R.id.store_home_user_icon));
        click(next(UserProfileActivity.class).findViewById(R.id.payment_container));
        PaymentListActivity cards = next(PaymentListActivity.class);
        ListView list = cards.findViewById(R.id.payment_list);
        until("the cards", () -> list.getChildCount() == 1);
        assertEquals("**** **** **** 4242", number(list, 0));
        assertEquals(R.drawable.visa, icon(list, 0));

        click(cards.findViewById(R.id.payment_add_more));
        AddPaymentActivity add = next(AddPaymentActivity.class);
        click(add.findViewById(R.id.add_pay_scan_card));
        // The scan button starts the scanner for a result. The test checks that intent and answers
        // it itself rather than running the scanner.
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        Intent scanned = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5555555555554444", 8, 2031, "321", null, null));
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, scanned);
        click(add.findViewById(R.id.action_bar_right));
        until("the card to be saved", add::isFinishing);
        returnResult(cards, add);
        until("the new card", () -> list.getChildCount() == 2);
        assertEquals("**** **** **** 4444", number(list, 1));
        // The icon follows the card number, so the scanned card gets the master_card drawable.
        assertEquals(R.drawable.master_card, icon(list, 1));

        View visa = list.getChildAt(0);
        click(visa);
        // Tapping the row and then its delete button removes the first card, so the scanned card
        // moves up to position 0.
        click(visa.findViewById(R.id.credit_card_delete));
        until("the card to be deleted", () -> list.getChildCount() == 1);
        assertEquals("**** **** **** 4444", number(list, 0));
    }
}

/*
 * Tests the screen after payment, reached by a full dine-in order at table 12 that is paid and
 * confirmed. One test edits the e-mail, rating and comment, then checks that the bill went to the
 * new address and that the screen closes with no store chosen. The other picks a nearby store and
 * passes each result back down the chain of screens, so the menu can open that store through the
 * system tab.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;

import java.util.List;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;

public class FeedbackTest extends OrderingTest {

    /**
     * Follows the full path from store home to paid bill to the feedback screen, waiting until the
     * nearby stores have loaded before returning.
     */
    private FeedbackActivity paid(String... codes) {
        PayOrderActivity pay = checkOut(submitAtTable12(openCart(storeHomeWith(true, codes))));
        tap(pay.findViewById(R.id.pay_checkout_section));
        press(DialogInterface.BUTTON_POSITIVE);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        until("the nearby stores", () -> !feedback.isBlockLoading());
        return feedback;
    }

    /** After paying: the bill goes by e-mail, the order is rated, and the nearby stores are shown. */
    @Test
    public void billRatingAndNearbyStores() {
        FeedbackActivity feedback = paid("M210", "A100");
        EditText email = feedback.findViewById(R.id.feedback_email);
        assertShown("alex.martin@example.com", email);
        ViewGroup nearby = feedback.findViewById(R.id.feedback_store_nearby_container);
        // Only one nearby store is listed.
        assertEquals(1, nearby.getChildCount());
        assertShown("GoPlace Express Midtown", nearby.getChildAt(0).findViewById(R.id.store_nearby_name));

        email.setText("alex@work.example");
        ((RatingBar) feedback.findViewById(R.id.feedback_rating_bar)).setRating(4);
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("Great salmon");
        click(feedback.findViewById(R.id.feedback_done));
        until("the screen to close", feedback::isFinishing);
        // Exactly one mail goes to the edited address, not the one that was filled in first.
        List<String> mails = backend.mailsTo("alex@work.example");
        assertEquals(1, mails.size());
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        // Closing with Done carries no store id, which tells the caller not to switch stores.
        assertNull(shadowOf(feedback).getResultIntent().getStringExtra(FeedbackActivity.INTENT_STORE_ID));
    }

    /** A nearby store picked after paying opens in place of the menu the cart was opened from. */
    @Test
    public void aNearbyStorePickedOpens() {
        StoreHomeActivity home = storeHomeWith(true, "M210");
        // The cart is opened from a menu this time, so the menu is the screen that finally gets
        // the store choice.
        StoreMenuActivity menu = openFirstMenu(home);
        click(menu.findViewById(R.id.action_bar_store_menu_cart_icon));
        ShoppingCartActivity cart = next(ShoppingCartActivity.class);
        until("the cart to be priced", () -> !cart.isBlockLoading());
        PayOrderActivity pay = checkOut(submitAtTable12(cart));
        tap(pay.findViewById(R.id.pay_checkout_section));
        press(DialogInterface.BUTTON_POSITIVE);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        until("the nearby stores", () -> !feedback.isBlockLoading());

        click(((ViewGroup) feedback.findViewById(R.id.feedback_store_nearby_container)).getChildAt(0).findViewById(R.id.store_nearby_container));
        until("the screen to close", feedback::isFinishing);
        // Results go back one screen at a time, from feedback to pay, pay to cart, and cart to
        // menu, because each screen receives only its own child's result.
        returnResult(pay, feedback);
        returnResult(cart, pay);
        returnResult(menu, cart);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemTabActivity.class.getName(), next.getComponent().getClassName());
        // The store passed on is 9027, the nearby store that was picked, not the store the order
        // was placed in.
        assertEquals("9027", ((ExternalLinkCommand) next.getParcelableExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY)).storeId);
    }
}

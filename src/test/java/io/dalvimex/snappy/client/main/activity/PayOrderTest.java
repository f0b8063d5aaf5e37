/*
 * Robolectric tests of paying a submitted dine-in order. They use OrderingTest's steps to fill a
 * store home, open the cart, submit at table 12 and check out to PayOrderActivity. Each test works
 * the pay screen's tip buttons, the payment method picker and the checkout confirmation, and ends
 * on FeedbackActivity. Each child activity's result is passed back by hand with returnResult. The
 * order in SnappySingleton is shared across all these screens, so a null order id shows the order
 * was closed.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.devmarvel.creditcardentry.library.CreditCardForm;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.payment.AddPaymentActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class PayOrderTest extends OrderingTest {

    /**
     * Reads a list row by child index. This equals the adapter position only while the first row
     * is on screen; the lists here hold two or three rows.
     */
    private static View card(ListView list, int position) {
        return list.getChildAt(position);
    }

    /**
     * Returns the drawable resource id that Robolectric's drawable shadow recorded when the row's
     * card icon was loaded, so it can be compared with R.drawable.visa or R.drawable.master_card.
     */
    private static int icon(View view) {
        return shadowOf(((ImageView) view.findViewById(R.id.credit_card_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Assumes the background is a ColorDrawable; any other background throws ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Opens the method picker from the pay screen's card section; settle lets the picker's list
     * fill before any row is read.
     */
    private SelectPaymentMethodActivity paymentMethods(PayOrderActivity pay) {
        click(pay.findViewById(R.id.credit_card_section));
        SelectPaymentMethodActivity methods = next(SelectPaymentMethodActivity.class);
        settle();
        return methods;
    }

    /** The bill with tax and tips, paid with the saved card; the cart is then empty. */
    @Test
    public void payWithASavedCard() {
        // M210 and A100 make a $25.00 subtotal, and the $3.25 tax is 13% of it.
        PayOrderActivity pay = checkOut(submitAtTable12(openCart(storeHomeWith(true, "M210", "A100"))));
        assertShown(String.format(pay.getString(R.string.shopping_cart_title_existing_order), SnappySingleton.getOrder().getOrderId()),
                pay.findViewById(R.id.action_bar_title));
        assertAmount(pay, R.string.sub_total, "$25.00");
        assertAmount(pay, R.string.tax, "$3.25");
        // The 15% button starts selected and yellow. 15% of $25.00 is $3.75, and 25.00 + 3.25 +
        // 3.75 = 32.00.
        assertShown("15%", pay.findViewById(R.id.pay_tip_2));
        assertEquals(ContextCompat.getColor(pay, R.color.yellow), background(pay.findViewById(R.id.pay_tip_2)));
        assertAmount(pay, R.string.tips, "$3.75");
        assertAmount(pay, R.string.total, "$32.00");
        // The third tip button gives $4.50, which is 18% of $25.00, so the amount due becomes
        // 25.00 + 3.25 + 4.50 = $32.75.
        click(pay.findViewById(R.id.pay_tip_3));
        assertAmount(pay, R.string.tips, "$4.50");
        assertShown("$32.75", pay.findViewById(R.id.pay_checkout_amount));

        // The membership balance comes first; the saved card is picked instead.
        assertShown("$50.00", pay.findViewById(R.id.credit_card_number));
        SelectPaymentMethodActivity methods = paymentMethods(pay);
        ListView list = methods.findViewById(R.id.payment_list);
        // Two methods are listed: the membership balance at position 0 and the saved card at 1.
        // Clicking a row selects it, and select_payment_section sends the choice back to the pay
        // screen.
        assertEquals(2, list.getCount());
        click(card(list, 1));
        click(methods.findViewById(R.id.select_payment_section));
        returnResult(pay, methods);
        assertEquals(R.drawable.visa, icon(pay.findViewById(R.id.credit_card_section)));
        assertAmount(pay, R.string.rewards, "25 pts");

        // Checkout asks for confirmation first; the positive button pays and opens the feedback
        // screen.
        tap(pay.findViewById(R.id.pay_checkout_section));
        press(DialogInterface.BUTTON_POSITIVE);
        next(FeedbackActivity.class);
        // A paid order is cleared in SnappySingleton, leaving no id and no items.
        assertNull(SnappySingleton.getOrder().getOrderId());
        assertEquals(0, SnappySingleton.getOrder().getItemCount());
    }

    /** A new card is checked before it is saved; then it pays. */
    @Test
    public void aNewCardPays() {
        // With only M210 in the cart, the picker starts with the same two methods, and the added
        // card becomes the third.
        PayOrderActivity pay = checkOut(submitAtTable12(openCart(storeHomeWith(true, "M210"))));
        SelectPaymentMethodActivity methods = paymentMethods(pay);
        click(methods.findViewById(R.id.payment_add_more));
        AddPaymentActivity add = next(AddPaymentActivity.class);
        CreditCardForm form = add.findViewById(R.id.add_pay_credit_card_form);
        // This first number differs from the later accepted one only in its last digit. The add
        // screen answers with a dialog and stays open instead of saving.
        form.setCardNumber("5555 5555 5555 4445", true);
        form.setExpDate("08/31", true);
        form.setSecurityCode("321", false);
        click(add.findViewById(R.id.action_bar_right));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
        // The dialog is dismissed so that later getLatestDialog calls and clicks are not aimed at
        // it.
        ShadowDialog.getLatestDialog().dismiss();
        form.setCardNumber("5555 5555 5555 4444", true);
        click(add.findViewById(R.id.action_bar_right));
        // Saving does not finish at once, so the test polls until the add screen finishes instead
        // of checking right after the click.
        until("the card to be saved", add::isFinishing);
        returnResult(methods, add);

        ListView list = methods.findViewById(R.id.payment_list);
        assertEquals(3, list.getCount());
        // The new card is added at position 2, after the two existing methods.
        assertEquals(R.drawable.master_card, icon(card(list, 2)));
        click(card(list, 2));
        click(methods.findViewById(R.id.select_payment_section));
        returnResult(pay, methods);
        assertEquals(R.drawable.master_card, icon(pay.findViewById(R.id.credit_card_section)));
        tap(pay.findViewById(R.id.pay_checkout_section));
        press(DialogInterface.BUTTON_POSITIVE);
        next(FeedbackActivity.class);
    }

    /** Paid from the membership balance, then a second order paid at the counter. */
    @Test
    public void membershipBalanceAndCounter() {
        // Same cart as payWithASavedCard, but the default method, the membership balance, is kept.
        // The $32.00 total at the 15% tip comes off its $50.00.
        StoreHomeActivity home = storeHomeWith(true, "M210", "A100");
        ShoppingCartActivity cart = submitAtTable12(openCart(home));
        PayOrderActivity pay = checkOut(cart);
        tap(pay.findViewById(R.id.pay_checkout_section));
        press(DialogInterface.BUTTON_POSITIVE);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        // Declining the bill e-mail and pressing done closes feedback. Results are then passed
        // back up the chain feedback, pay, cart, home, and the cart finishes once its order is
        // paid.
        click(feedback.findViewById(R.id.feedback_email_no));
        click(feedback.findViewById(R.id.feedback_done));
        returnResult(pay, feedback);
        returnResult(cart, pay);
        assertTrue(cart.isFinishing());
        returnResult(home, cart);

        // Second order on the same home. The balance now reads $18.00, which is 50.00 − 32.00 from
        // the first order.
        addItems(home, "D500");
        pay = checkOut(submitAtTable12(openCart(home)));
        assertShown("$18.00", pay.findViewById(R.id.credit_card_number));
        // The pay-at-counter option is visible here. Tapping it asks with the confirm_offline_pay
        // message before the order is closed.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.pay_by_cash_section).getVisibility());
        tap(pay.findViewById(R.id.pay_cash));
        assertEquals(pay.getString(R.string.confirm_offline_pay),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        feedback = next(FeedbackActivity.class);
        // An order paid at the counter offers no bill to send, so the send-bill container is
        // hidden.
        assertEquals(View.GONE, feedback.findViewById(R.id.feedback_send_bill_container).getVisibility());
        assertNull(SnappySingleton.getOrder().getOrderId());
    }
}

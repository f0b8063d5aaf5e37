/*
 * Tests the checkout paths that pass through DeliveryActivity: ordering ahead with no table,
 * delivery to a saved address, and falling back to pickup below the delivery minimum. The
 * backend's opening hours are set for set weekdays, and the date and time wheels are turned by
 * simulated drags. Each test starts from a store home with given item codes via the shared
 * ordering steps and follows the screens in the order the app opens them.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.shoppingcart.ChooseDiningModeActivity;
import io.dalvimex.snappy.client.main.activity.shoppingcart.SelectAddressActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.wheelview.WheelView;

public class DeliveryTest extends OrderingTest {

    /** Turns the wheel by this many items with a slow drag of the finger. */
    private static void turn(WheelView wheel, int items) {
        // One wheel item is 18sp scaled by 2.2, rounded. At a scale of 1 that is 39.6, which
        // rounds to 40, so three items drag the finger 120 pixels up, from 300 to 180.
        float itemHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, wheel.getResources().getDisplayMetrics()) * 2.2f);
        long now = SystemClock.uptimeMillis();
        float y = 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The move and the up event share the later time and position, so the finger stops before
        // it lifts and no speed is left at release.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, 10, y - items * itemHeight, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, y - items * itemHeight, 0));
        settle();
    }

    /** No table yet: the cart asks for one and offers to order ahead, which is saved for later. */
    @Test
    public void orderAheadIsSubmittedForLater() {
        // In three days the store opens at 11:00, the day before at 10:00. The device's own day
        // (the store's, give or take one) stays open all day.
        LocalDate day = LocalDate.now(DateTimeZone.forID("America/Toronto")).plusDays(3);
        // Joda counts Monday as 1 and Sunday as 7; this shifts to Sunday as 1 through Saturday as
        // 7. For example, Sunday gives 7 % 7 + 1 = 1 and Monday gives 2.
        int weekday = day.getDayOfWeek() % 7 + 1;
        // The day before, wrapping from Sunday (1) back to Saturday (7), opens at 10 and closes at
        // 21.
        backend.setHours("9026", weekday == 1 ? 7 : weekday - 1, 10, 21);
        backend.setHours("9026", weekday, 11, 22);
        StoreHomeActivity home = storeHomeWith(true, "M210");
        click(home.findViewById(R.id.dining_mode_dine_in));
        // getNextStartedActivity takes the menu's intent off the queue of started activities, so
        // it is not the one the cart lookup later finds.
        until("the menu to open", () -> shadowOf(app).getNextStartedActivity() != null);
        ShoppingCartActivity cart = openCart(home);
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        // With no table known, checkout shows the order-ahead offer instead of submitting.
        assertEquals(cart.getString(R.string.shopping_cart_action_dine_in_no_table_beacon_order_ahead_body),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        DeliveryActivity delivery = next(DeliveryActivity.class);
        assertShown("Alex Martin", delivery.findViewById(R.id.delivery_name));
        // The address picker stays hidden because this is not a delivery.
        assertEquals(View.GONE, delivery.findViewById(R.id.delivery_address_selection).getVisibility());
        TextView when = delivery.findViewById(R.id.dt_text);
        // Before a time is picked, the line reads today together with the order-ahead hint.
        assertShown(delivery.getString(R.string.x_day_at_y_time, delivery.getString(R.string.today),
                delivery.getString(R.string.scheduled_time_order_ahead_hint)), when);

        // That day, from its opening hour.
        click(when);
        // Three items down the date wheel lands on the chosen day, and the time moves to that
        // day's opening hour, 11:00.
        turn(delivery.findViewById(R.id.date_wheel), 3);
        assertShown(delivery.getString(R.string.x_day_at_y_time, Utils.dateToString(delivery, day, true),
                Utils.timeToString(delivery, new LocalTime(11, 0))), when);
        // Two steps take 11:00 to 11:30, which is 15 minutes a step.
        turn(delivery.findViewById(R.id.time_wheel), 2);
        assertShown(delivery.getString(R.string.x_day_at_y_time, Utils.dateToString(delivery, day, true),
                Utils.timeToString(delivery, new LocalTime(11, 30))), when);

        click(delivery.findViewById(R.id.delivery_continue_section));
        // The wheels' time is the store's: 11:30 in Toronto, whatever the phone's zone.
        String sent = new Gson().toJsonTree(SnappySingleton.getOrder()).getAsJsonObject().get("scheduledTime").getAsString();
        // The sent time carries an offset; it is converted to Toronto and compared as a local
        // date-time, so the phone's time zone does not change the result.
        assertEquals(day.toLocalDateTime(new LocalTime(11, 30)), DateTime.parse(sent, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ"))
                .withZone(DateTimeZone.forID("America/Toronto")).toLocalDateTime());
        returnResult(cart, delivery);
        // Waits until a confirmation dialog exists, which appears once the saved order comes back.
        until("the order to be saved", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(cart.getString(R.string.order_ahead_confirmation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Delivery to one of the store's preset addresses; a missing phone number is refused. */
    @Test
    public void deliveryGoesOnToPayment() {
        // Two items, enough to stay above the delivery minimum that the last test trips with A100
        // alone.
        ShoppingCartActivity cart = openCart(storeHomeWith(true, "M210", "A100"));
        assertShown(cart.getString(R.string.shopping_cart_action_order), cart.findViewById(R.id.shopping_cart_checkout));
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        ChooseDiningModeActivity mode = next(ChooseDiningModeActivity.class);
        click(mode.findViewById(R.id.dining_mode_delivery));
        DeliveryActivity delivery = next(DeliveryActivity.class);
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.delivery_option_section).getVisibility());
        TextView address = delivery.findViewById(R.id.delivery_address_selection_label);
        assertShown(delivery.getString(R.string.select_address), address);

        click(delivery.findViewById(R.id.delivery_address_selection));
        SelectAddressActivity addresses = next(SelectAddressActivity.class);
        RecyclerView list = addresses.findViewById(R.id.address_rv);
        // Position 1 is the second preset address in the list.
        click(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.address_card));
        click(addresses.findViewById(R.id.select_button));
        returnResult(delivery, addresses);
        assertShown("1 Blue Jays Way, Toronto, ON M5V 1J1", address);

        EditText phone = delivery.findViewById(R.id.delivery_phone);
        // An empty phone number sets an error on the field and starts no activity.
        // peekNextStartedActivity leaves the queue unchanged, unlike getNextStartedActivity.
        phone.setText("");
        click(delivery.findViewById(R.id.delivery_continue_section));
        assertEquals(delivery.getString(R.string.mobile_error), phone.getError());
        assertNull(shadowOf(app).peekNextStartedActivity());
        phone.setText("416-555-0199");
        click(delivery.findViewById(R.id.delivery_continue_section));
        PayOrderActivity pay = next(PayOrderActivity.class);
        until("the bill", () -> !pay.isBlockLoading());
        assertShown(pay.getString(R.string.delivery_order), pay.findViewById(R.id.action_bar_title));
        // The bill shows a delivery row with the store's fee.
        assertAmount(pay, R.string.delivery, "$4.99");
        // Kept for the next order.
        assertEquals("4165550199", Utils.getUnformattedPhoneNumber(PreferenceUtils.getTelephone(app)));
        // The chosen address is saved under the store id, so each store keeps its own last
        // address.
        assertEquals("1 Blue Jays Way, Toronto, ON M5V 1J1", PreferenceUtils.getDeliveryInfo(app).deliverySelectionMap.get("9026"));
    }

    /** Below the delivery minimum the delivery option is off, so the order goes as a pickup. */
    @Test
    public void belowTheMinimumItIsAPickup() {
        ShoppingCartActivity cart = openCart(storeHomeWith(true, "A100"));
        tap(cart.findViewById(R.id.shopping_cart_checkout_container));
        ChooseDiningModeActivity mode = next(ChooseDiningModeActivity.class);
        click(mode.findViewById(R.id.dining_mode_delivery));
        DeliveryActivity delivery = next(DeliveryActivity.class);
        // The delivery choice is disabled, and a note gives the minimum.
        assertFalse(delivery.findViewById(R.id.delivery_delivery_btn).isEnabled());
        assertShown("Delivery needs an order of at least $20.00", delivery.findViewById(R.id.delivery_eligible_note));
        assertEquals(View.GONE, delivery.findViewById(R.id.delivery_address_selection).getVisibility());
        click(delivery.findViewById(R.id.delivery_continue_section));
        // Continuing without a choice records the order as a pickup.
        assertEquals(OrderREST.ORDER_TYPE.PICKUP, SnappySingleton.getOrder().getOrderType());
    }
}

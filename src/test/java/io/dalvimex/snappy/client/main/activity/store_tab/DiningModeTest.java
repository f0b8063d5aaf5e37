/*
 * Checks the store home's ordering bar and the pending actions a launching intent can carry. Each
 * mode button sets the current order's type and then starts menu selection. Dine-in gives
 * ORDER_AHEAD after a plain launch, but DINE_IN once a table scan link has seated the order. Store
 * 9027 shows neither the dining-mode bar nor the bottom bar. SET_PICKUP and SET_DELIVERY set the
 * type and open menu selection with no tap.
 */
package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.model.order.OrderREST.ORDER_TYPE;

/** The store home's ordering bar, and the pending actions that pick a mode for the user. */
public class DiningModeTest extends AppTest {

    /**
     * Waits for the home's loading to finish and returns the same home, so it can wrap a launch
     * inline.
     */
    private static StoreHomeActivity loaded(StoreHomeActivity home) {
        until("the store home to load", () -> !home.isBlockLoading());
        return home;
    }

    /**
     * Clicks a mode and requires menu selection to start next, then returns the order type the
     * click set.
     */
    private ORDER_TYPE tap(StoreHomeActivity home, int button) {
        click(home.findViewById(button));
        next(MenuSelectionActivity.class);
        return SnappySingleton.getOrder().getOrderType();
    }

    @Test
    public void eachModeSetsTheOrderTypeAndOpensTheMenu() {
        StoreHomeActivity home = loaded(launchToStoreHome());
        for (int button : new int[]{R.id.store_home_dining_mode, R.id.dining_mode_dine_in, R.id.dining_mode_pickup, R.id.dining_mode_delivery}) {
            assertEquals(View.VISIBLE, home.findViewById(button).getVisibility());
        }
        // Without a table the dine-in button yields ORDER_AHEAD, not DINE_IN.
        assertEquals(ORDER_TYPE.ORDER_AHEAD, tap(home, R.id.dining_mode_dine_in));
        assertEquals(ORDER_TYPE.PICKUP, tap(home, R.id.dining_mode_pickup));
        assertEquals(ORDER_TYPE.DELIVERY, tap(home, R.id.dining_mode_delivery));

        // The scan link seats the order at table 12 of store 9026, after which the same dine-in
        // button yields DINE_IN.
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://service-host.example/al/gp/scan/9026/12/x")));
        StoreHomeActivity seated = loaded(next(StoreHomeActivity.class));
        assertEquals(ORDER_TYPE.DINE_IN, tap(seated, R.id.dining_mode_dine_in));
    }

    @Test
    public void aStoreWithoutOrderingShowsNoBar() {
        launchToStoreHome();
        // launchToStoreHome runs the normal launch first; store 9027's home is then started
        // directly by its id.
        StoreHomeActivity midtown = loaded(launch(StoreHomeActivity.class,
                new Intent(app, StoreHomeActivity.class).putExtra(StoreHomeActivity.INTENT_STORE_ID_KEY, "9027")));
        assertEquals(View.GONE, midtown.findViewById(R.id.store_home_dining_mode).getVisibility());
        assertEquals(View.GONE, midtown.findViewById(R.id.store_home_bottom_bar).getVisibility());
    }

    @Test
    public void pendingPickupOrDeliverySetsTheTypeAndOpensTheMenu() {
        launchToStoreHome();
        for (StoreHomeActivity.PENDING_ACTION action : new StoreHomeActivity.PENDING_ACTION[]{
                StoreHomeActivity.PENDING_ACTION.SET_PICKUP, StoreHomeActivity.PENDING_ACTION.SET_DELIVERY}) {
            loaded(launch(StoreHomeActivity.class, new Intent(app, StoreHomeActivity.class)
                    .putExtra(StoreHomeActivity.INTENT_STORE_ID_KEY, "9026")
                    .putExtra(StoreHomeActivity.INTENT_PENDING_ACTION, (android.os.Parcelable) action)));
            // Menu selection starts from the pending action alone, with no button tapped.
            next(MenuSelectionActivity.class);
            assertEquals(action == StoreHomeActivity.PENDING_ACTION.SET_PICKUP ? ORDER_TYPE.PICKUP : ORDER_TYPE.DELIVERY,
                    SnappySingleton.getOrder().getOrderType());
        }
    }
}

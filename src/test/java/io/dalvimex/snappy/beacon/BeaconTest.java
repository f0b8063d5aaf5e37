/*
 * Tests the app's beacon handling under Robolectric, end to end. After a signed-in launch opens
 * the cart, the test finds the beacon service the app started, then creates and connects it. It
 * then feeds made-up scans straight into the first ranging notifier registered with the library's
 * BeaconManager. The first scan must set the closest store and table, update the order's table and
 * the cart header, and send one local "BeaconStoreUpdate" broadcast. A second scan, made while the
 * process looks cached, must add a new store and post one notification on a channel that exists.
 */
package io.dalvimex.snappy.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.ShoppingCartActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class BeaconTest extends AppTest {

    @Test
    public void rangedBeaconsMakeTheStoreAndTableKnown() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        click(home.findViewById(R.id.store_home_shopping_cart_button));
        ShoppingCartActivity cart = next(ShoppingCartActivity.class);
        // The table label lives in the action bar's custom view, so it is looked up there rather
        // than in the activity's content.
        TextView table = cart.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_cart_table);
        // A one-element array lets the anonymous receiver raise a count that the test reads later,
        // because a captured local int would have to be effectively final.
        int[] storeEvents = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                storeEvents[0]++;
            }
        }, new IntentFilter("BeaconStoreUpdate"));

        // Granted before the service is built, so its create and start run with coarse location
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The app's start started the service; the host creates it.
        Intent started = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null && SnappyBeaconService.class.getName().equals(i.getComponent().getClassName()))
                .findFirst().orElseThrow(() -> new AssertionError("the beacon service was not started"));
        // Builds the service from the app's own start intent, then runs create and a start command
        // with flags 0 and start id 1, as the system would after startService.
        SnappyBeaconService service = Robolectric.buildService(SnappyBeaconService.class, started).create().startCommand(0, 1).get();
        // Called by hand because no library service binds here, and range below fails unless a
        // ranging notifier is registered by this point.
        service.onBeaconServiceConnect();
        // As the library's own service does before it hands out beacons.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // Null identifiers act as wildcards in AltBeacon, so this region matches any beacon.
        Region region = new Region("allRegions", null, null, null);

        // Both beacons belong to store 9026: table 12 at -60 dBm and table 65001 at the stronger
        // -50 dBm.
        range(region, beacon(9026, 12, -60), beacon(9026, 65001, -50));
        SnappyBeaconManager beacons = SnappySingleton.getBeaconManager();
        assertEquals(9026, beacons.getClosestStore());
        // The expected table is 12, even though the beacon for table 65001 has the stronger
        // signal.
        assertEquals(12, beacons.getClosestTableForStore(9026));
        // Exactly one store broadcast is expected for this first scan.
        assertEquals(1, storeEvents[0]);
        assertEquals(12, SnappySingleton.getOrder().getTableNo());
        assertEquals(cart.getString(R.string.table, "12"), table.getText().toString());

        // Out of the app, a store seen for the first time brings a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        // A cached importance makes the app look as if it is not in the foreground for the next
        // scan.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        range(region, beacon(9026, 12, -60), beacon(9027, 2, -80));
        // Both stores are now listed, in the order 9026 then 9027.
        assertEquals(Arrays.asList(9026, 9027), beacons.getDetectedStoreIds());
        assertEquals(2, storeEvents[0]);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Only one notification is expected, because 9026 was already seen during the foreground
        // scan, so only 9027 counts as new.
        assertEquals(1, posted.size());
        assertEquals("GoPlace Express Midtown is nearby", shadowOf(posted.get(0)).getContentText());
        assertNotNull(posted.get(0).getChannelId());
        // Checks that the channel the notification names is registered with the
        // NotificationManager, not just set on the notification.
        assertNotNull(notifications.getNotificationChannel(posted.get(0).getChannelId()));
    }

    /**
     * Sends one scan to the first ranging notifier, synchronously. The assertion fails fast if
     * none is registered, and settle runs after the notifier returns, before the caller's
     * assertions.
     */
    private static void range(Region region, Beacon... scan) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        assertTrue(!manager.getRangingNotifiers().isEmpty());
        manager.getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(Arrays.asList(scan), region);
        settle();
    }

    /** An Eddystone-UID beacon of the app's namespace: the store id and table id make its instance id. */
    private static Beacon beacon(int storeId, int tableId, int rssi) {
        // With store 9026 (0x2342) and table 12 (0xc), the format gives 0x00002342000c: eight hex
        // digits of store, then four of table. The transmit power stays fixed, so only the RSSI
        // changes between beacons.
        return new Beacon.Builder()
                .setId1("0xa1e9fdf0636391e5c937")
                .setId2(String.format("0x%08x%04x", storeId, tableId))
                .setTxPower(-59)
                .setRssi(rssi)
                .build();
    }
}

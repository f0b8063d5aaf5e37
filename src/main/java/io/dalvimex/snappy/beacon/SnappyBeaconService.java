package io.dalvimex.snappy.beacon;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * Ranges beacons in one fixed namespace region. From each scan it tracks the nearest beacon per
 * store and, for the current store, the table seen most often in recent samples. Changes go out as
 * local broadcasts.
 */
public class SnappyBeaconService extends Service implements BootstrapNotifier, BeaconConsumer {
    private static final String STORE_CHANNEL = "storeChannel";

    // Ignore beacons with tableId range 65000 - 65535, they are for system use
    private static final int RESERVED_SYSTEM_TABLE_START = 65000;

    // keep last 10 samples, decide which has more occurrence, that is correct table?
    private static final int BEACON_SAMPLE_SIZE = 10;
    /**
     * Fixed capacity. Offering to a full queue evicts the oldest entry, so at most the last 10
     * picks vote on the table.
     */
    private CircularFifoQueue<SnappyBeacon> beaconSamplingQueue = new CircularFifoQueue<>(BEACON_SAMPLE_SIZE);

    // Having same Eddy stone namespace for all snappy beacons
    private static final Identifier EDDY_STONE_NAMESPACE = Identifier.parse("A1E9FDF0636391E5C937");

    /**
     * The stored value is the next time a notification is allowed, not the detection time.
     */
    private Map<Integer, Long> beaconNotificationMap = new HashMap<>(); // Key is store id, value is the time until which no further notification is sent for that store

    // Local cache to hold closest store as of now (we don't know yet which table user is close to)
    private int closestStoreId = -1;
    // Local cache to hold the store user wants to choose food
    private int selectedStoreId = -1;

    //to keep track of beacons belonging to store previously detected
    private Map<Integer, SnappyBeacon> detectedStoreBeacons = new HashMap<>();

    private BackgroundPowerSaver backgroundPowerSaver;

    private BeaconManager beaconManager;

    private RegionBootstrap regionBootstrap;

    private BroadcastReceiver bluetoothReceiver;


    boolean mAllowRebind;
    IBinder mBinder;   // interface for clients that bind

    /* Called when the service is being created. */

    @Override
    public void onCreate() {
        // Registered before binding, so Bluetooth on/off can start or stop ranging for the whole
        // life of the service.
        registerReceiver();
        // The service is being created
        beaconManager = BeaconManager.getInstanceForApplication(this);

        // SNAPPY layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        // Binding leads to onBeaconServiceConnect later. Ranging does not start here.
        beaconManager.bind(this);

        Region region = new Region("allRegions", EDDY_STONE_NAMESPACE, null, null);
        // The bootstrap delivers didEnterRegion and didExitRegion, so ranging can also start on
        // region entry, not only on connect.
        regionBootstrap = new RegionBootstrap(this, region);
        backgroundPowerSaver = new BackgroundPowerSaver(this);
    }


    // Called when a client (~activity) binds to the service with bindService()

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Called when all clients have unbound with unbindService()

    @Override
    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }

    // Called when a client binds again after all clients had unbound.

    @Override
    public void onRebind(Intent intent) {
    }

    // Called when The service is no longer used and is being destroyed

    @Override
    public void onDestroy() {
        unregisterReceiver();
        if (regionBootstrap != null) {
            regionBootstrap.disable();
        }
        super.onDestroy();
        beaconManager.unbind(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so detection
        // keeps running.
        return START_STICKY;
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.i("Beacon", "onBeaconServiceConnect");

        // From Android M onward this is a runtime grant. Without it, ranging is not set up here
        // and waits for region entry or Bluetooth turning on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                setupRangeNotifier(new Region("allRegions", EDDY_STONE_NAMESPACE, null, null));
            }
        } else {
            setupRangeNotifier(new Region("allRegions", EDDY_STONE_NAMESPACE, null, null));
        }
    }

    private void setupRangeNotifier(Region region){
        // Connect, region entry and Bluetooth on all reach this method. Every scan result goes
        // through processBeacons.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                processBeacons(beacons);
            }
        });

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        // Inside the region.
        Log.i("Beacon", "didEnterRegion");

        setupRangeNotifier(region);
    }


    @Override
    public void didExitRegion(Region region) {
        try {
            // Outside the region.
            Log.i("Beacon", "didExitRegion");
            // If stopping throws, the caches are not cleared and no event is sent. Otherwise the
            // cache is cleared before the broadcast, so subscribers see the empty state.
            beaconManager.stopRangingBeaconsInRegion(region);
            clean();
            fireStoreUpdateEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        Log.i("Beacon", "didDetermineStateForRegion" + i);
    }


    private void processBeacons(Collection<Beacon> beaconCollection) {
        List<SnappyBeacon> beaconList = new ArrayList<>(beaconCollection.size());

        for (Beacon eachBeacon : beaconCollection) {
            try {
                // A beacon that cannot be turned into a SnappyBeacon is logged and dropped. The
                // rest of the scan is still processed.
                beaconList.add(new SnappyBeacon(eachBeacon));
            } catch (Exception e) {
                Log.e("Beacon", "beacon is badly configured" + eachBeacon.toString());
            }
        }

        Log.i("Beacon", "Processing beacons: " + Utils.toString(beaconList));

        // Store processing runs first, so closestStoreId is current when the table step reads it.
        processBeaconsForStore(beaconList);
        processBeaconsForTable(beaconList);
    }


    private void processBeaconsForTable(List<SnappyBeacon> beaconList) {
        try {
            Log.i("Beacon", "Processing table beacons");
            long start = System.currentTimeMillis();
            // A store already chosen in SnappySingleton overrides the closest detected store. If
            // its id does not parse, the detected store is used.
            int currentStoreId = closestStoreId;
            StoreREST storeREST = SnappySingleton.getStore();
            if (storeREST != null) {
                try{
                    currentStoreId = Integer.parseInt(storeREST.getStoreId());
                } catch (Exception e) {
                    // No-op
                }
            }

            // Negative means no store is chosen and none is detected.
            if (currentStoreId < 0) {
                Log.i("Beacon", "Returning early due to no store beacon detected : " + (System.currentTimeMillis() - start));
                return;
            }

            // Currently beacon sampling reset happening when user selects store for food, if this hasn't happened.
            if (currentStoreId != selectedStoreId) {
                // Samples taken for another store must not vote for this store's table.
                beaconSamplingQueue.clear();
                selectedStoreId = currentStoreId;
            }

            Map<Integer, Integer> beaconTableOccurrences = new HashMap<>();

            // remove all previously sampled expired beacons first
            while (!beaconSamplingQueue.isEmpty()) {
                // Only expired samples at the head are removed. An unexpired head stops the trim,
                // even if later samples have expired.
                SnappyBeacon beacon = beaconSamplingQueue.peek();
                if (beacon.isExpired()) {
                    beaconSamplingQueue.remove();
                } else {
                    break;
                }
            }

            // For a given set of beacons if there are more than 1 from same storeId, then choose which is nearest to you?
            if (!beaconList.isEmpty()) {
                SnappyBeacon closestBeacon = null;
                for (SnappyBeacon each : beaconList) {
                    // At most one sample per scan: the nearest beacon of the current store. Table
                    // ids of 65000 and above never vote.
                    if (each.storeId == currentStoreId && each.tableId < RESERVED_SYSTEM_TABLE_START) {
                        if (closestBeacon == null || closestBeacon.distance > each.distance) {
                            closestBeacon = each;
                        }
                    }
                }
                if (closestBeacon != null) {
                    // When the queue already holds 10 samples, this drops the oldest one.
                    beaconSamplingQueue.offer(closestBeacon);
                }
            }

            // create beacon table occurrences map to know which beacon has more occurrence?
            for (SnappyBeacon each : beaconSamplingQueue) {
                if (beaconTableOccurrences.containsKey(each.tableId)) {
                    beaconTableOccurrences.put(each.tableId,beaconTableOccurrences.get(each.tableId) + 1);
                } else {
                    beaconTableOccurrences.put(each.tableId, 1);
                }
            }

            Map.Entry<Integer, Integer> finalMax = null;
            for(Map.Entry<Integer, Integer> each : beaconTableOccurrences.entrySet()) {
                // Strict comparison, so on a tie the entry met first in HashMap iteration wins.
                if (finalMax == null || each.getValue() > finalMax.getValue()) {
                    finalMax = each;
                }
            }

            // With no samples left, the table becomes -1, which clears the stored table for this
            // store.
            int currentTableId = -1;
            if (finalMax != null) {
                currentTableId = finalMax.getKey();
            }

            // send notifications if table not same
            if (currentTableId != SnappySingleton.getBeaconManager().getClosestTableForStore(currentStoreId)) {
                SnappySingleton.getBeaconManager().setClosestTableForStore(currentStoreId, currentTableId);
                fireTableUpdateEvent();
            }

            Log.i("Beacon", "ProcessBeaconForTable took : " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Catching everything keeps one bad scan from breaking later range callbacks.
            e.printStackTrace();
            Log.i("Beacon", "ProcessBeaconForTable crashed");
        }
    }

    private void processBeaconsForStore(List<SnappyBeacon> beaconList) {
        long start = System.currentTimeMillis();

        List<SnappyBeacon> seenBeacons = new ArrayList<>();
        List<SnappyBeacon> expiredBeacons = new ArrayList<>();

        // Loop through the scanned beacons to update beacon closeness and expiry details
        for (SnappyBeacon beacon : beaconList) {
            // One beacon per store, keyed by store id.
            SnappyBeacon existingBeacon = detectedStoreBeacons.get(beacon.storeId);
            if (existingBeacon != null) {
                // A closer reading replaces the stored beacon. A farther or equal one only renews
                // the expiry, so the stored distance can only shrink until the beacon expires.
                if (existingBeacon.distance > beacon.distance) {
                    detectedStoreBeacons.put(beacon.storeId, beacon); // replace with the closer one
                } else {
                    existingBeacon.updateExpireTime(); // renew expire time
                }
            } else {
                detectedStoreBeacons.put(beacon.storeId, beacon);
                // Only stores not already tracked count as newly seen. This drives notifications
                // and store events.
                seenBeacons.add(beacon);
            }
        }

        // Loop through detectedStoreBeacons to see which beacons have expired.
        for (SnappyBeacon beacon : new ArrayList<>(detectedStoreBeacons.values())) {
            if (beacon.isExpired()) {
                // Iterating a copy lets entries be removed from the map inside the loop.
                detectedStoreBeacons.remove(beacon.storeId);
                // The store's closest table is dropped together with the store.
                SnappySingleton.getBeaconManager().setClosestTableForStore(beacon.storeId, -1);//clear closest table information

                expiredBeacons.add(beacon);
            }
        }

        // stop processing now if nothing detected
        if (detectedStoreBeacons.isEmpty()) {
            // clean also clears SnappyBeaconManager, so the detected stores and tables are wiped,
            // not only the local cache.
            clean();

            // if something expired, let subscribers know about that.
            if (expiredBeacons.size() > 0) {
                fireStoreUpdateEvent();
            }
        } else {
            List<SnappyBeacon> sorted = new ArrayList<>(detectedStoreBeacons.values());
            // Depends on SnappyBeacon's natural ordering, since index 0 is taken as the closest
            // store.
            Collections.sort(sorted);

            // SnappyBeaconManager keeps all the detected store ids sorted byt distance.(closest first)
            List<Integer> detectedStoreIds = new ArrayList<>();
            for (SnappyBeacon beacon : sorted) {
                detectedStoreIds.add(beacon.storeId);
            }
            SnappySingleton.getBeaconManager().setDetectedStoreIds(detectedStoreIds);

            // The map is non-empty in this branch, so index 0 exists.
            int storeId = sorted.get(0).storeId;

            // when app is in background send a notification to encourage user to open the app
            if (!seenBeacons.isEmpty() && Utils.isAppIsInBackground(SnappyBeaconService.this)) {
                // create local notification.
                sendLocalNotificationForNewlyDetectedStore(seenBeacons);
            }

            if (storeId != closestStoreId) {
                // updating closest store
                closestStoreId = storeId;
                fireStoreUpdateEvent();
            } else if (!seenBeacons.isEmpty() || !expiredBeacons.isEmpty()) {
                // Either something is seen/expired, need to fire store update event.
                fireStoreUpdateEvent();
            }
        }
        Log.i("Beacon", "ProcessBeaconForStore took : " + (System.currentTimeMillis() - start));
    }

    /**
     * Resets the closest store and the tracked beacons. selectedStoreId, the sampling queue and
     * the notification limits are kept.
     */
    private void clean() {
        // clean up local cache when out of the region
        closestStoreId = -1;
        detectedStoreBeacons.clear();

        SnappySingleton.getBeaconManager().clear();
    }

    private void fireStoreUpdateEvent() {
        // Carries only the action. The detected stores and tables live in SnappySingleton's beacon
        // manager.
        Intent intent = new Intent("BeaconStoreUpdate");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.i("Beacon", "publish store update event");
    }

    private void fireTableUpdateEvent() {
        Intent intent = new Intent("BeaconTableUpdate");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.i("Beacon", "publish table update event");
    }

    // Allows a notification for a store at most once in 2 hrs
    private boolean shouldSendNotification(SnappyBeacon beacon) {
        Long prevDetectionTime = beaconNotificationMap.get(beacon.storeId);
        if (prevDetectionTime == null || prevDetectionTime < System.currentTimeMillis()) {
            // 1000 * 60 * 60 * 2 = 7,200,000 ms, which fits in an int. The window starts as soon
            // as the check passes, before any notification is built.
            beaconNotificationMap.put(beacon.storeId, System.currentTimeMillis() + (1000 * 60 * 60 * 2)); // 2 hrs
            return true;
        }
        return false;
    }

    private void sendLocalNotificationForNewlyDetectedStore(List<SnappyBeacon> newBeacons) {
        List<SnappyBeacon> beaconsToNotify = new ArrayList<>();
        for (SnappyBeacon beacon : newBeacons) {
            if (shouldSendNotification(beacon)) {
                beaconsToNotify.add(beacon);
            }
        }

        if (beaconsToNotify.isEmpty()) {
            return;
        }

        // With one store, its own nearby text is fetched. Empty text or a request error falls back
        // to the generic single-store message.
        if (beaconsToNotify.size() == 1) { // Single store detected
            SnappyRESTClient.getStore(this, false, Integer.toString(beaconsToNotify.get(0).storeId), new AsyncTaskCallback<StoreREST>() {
                @Override
                public void onCallback(StoreREST data) {
                    if (!Utils.isEmpty(data.getNearbyNotification())) {
                        sendStoreDetectedNotification(data.getNearbyNotification());
                    } else {
                        sendStoreDetectedNotification(getString(R.string.local_notification_store_detected_single));
                    }
                }
            }, new AsyncTaskCallback<ErrorREST>() {
                @Override
                public void onCallback(ErrorREST error) {
                    sendStoreDetectedNotification(getString(R.string.local_notification_store_detected_single));
                }
            });
        } else if (beaconsToNotify.size() > 1) { // Multiple stores detected
            // With several stores, one generic message is sent and nothing is fetched.
            sendStoreDetectedNotification(getString(R.string.local_notification_store_detected_multiple));
        }
    }

    private void sendStoreDetectedNotification(String msg) {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From Android O on, a notification is shown only in a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(STORE_CHANNEL, "Nearby stores", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext(), STORE_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setSound(defaultSoundUri);

        Intent intent = new Intent(this, SplashActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(pendingIntent);

        // Fixed id so the notification is replaced rather than stacked
        int notificationId = 7;

        // Pass the notification object to the system.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    private void registerReceiver() {
        // Guards against registering twice, which would deliver each state change twice.
        if (bluetoothReceiver != null) {
            return; // Receiver has been registered.
        }

        // Create an IntentFilter to listen to bluetooth status change broadcast actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registers the receiver object with the new filter.
        bluetoothReceiver = new BluetoothReceiver();
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        try {
            if (bluetoothReceiver != null) {
                unregisterReceiver(bluetoothReceiver);

                // Cleared so that registerReceiver can register again later.
                bluetoothReceiver = null;
            }
        } catch (Exception e) {
            Log.e("General", "Error unregistering broadcast receiver", e);
        }
    }


    /**
     * Receives Bluetooth adapter state changes and starts or stops beacon ranging accordingly.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("General", "Bluetooth connectivity change");

            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Log.i("Beacon", "handleOnBluetoothStatusChange");

                    Region region = new Region("allRegions", EDDY_STONE_NAMESPACE, null, null);
                    // The Integer.MIN_VALUE default matches neither state, so a missing extra does
                    // nothing. Transitional states are also ignored.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (bluetoothState == BluetoothAdapter.STATE_ON) {
                        // Ranging is set up again on every STATE_ON.
                        setupRangeNotifier(region);
                    } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                        try {
                            beaconManager.stopRangingBeaconsInRegion(region);
                            clean();
                            fireStoreUpdateEvent();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
}

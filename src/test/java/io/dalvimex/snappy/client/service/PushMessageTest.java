/*
 * Drives SnappyFirebaseMessagingService with push messages while a signed-in store home is on
 * screen, and checks where each one ends up. Order and lineup categories become local broadcasts
 * that carry the message data in a data bundle. A completed service request shows a dialog, and
 * broadcast and notification messages post notifications on their own channels. The second test
 * shows that a new token is kept in SnappySingleton and sent with the next backend request.
 * launchSignedIn, until, settle, click, next, app and backend come from AppTest.
 */
package io.dalvimex.snappy.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreFeedbackActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class PushMessageTest extends AppTest {

    @Test
    public void eachCategoryMakesItsBroadcastOrNotification() {
        // The home must finish loading before messages arrive, because the dialog step below
        // expects it on screen.
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("Order_Update_Event");
        filter.addAction("LINEUP_Update_Event");
        // One receiver on the app's LocalBroadcastManager hears both actions, and the assertions
        // expect them in the order the messages were sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        SnappyFirebaseMessagingService service = Robolectric.setupService(SnappyFirebaseMessagingService.class);

        service.onMessageReceived(data("category", "ORDER_ACCEPT", "orderId", "100002"));
        service.onMessageReceived(data("category", "LINEUP_READY_BE_SEATED", "message", "Your table is ready"));
        settle();
        assertEquals(2, heard.size());
        assertEquals("Order_Update_Event", heard.get(0).getAction());
        assertEquals("100002", heard.get(0).getBundleExtra("data").getString("orderId"));
        assertEquals("LINEUP_Update_Event", heard.get(1).getAction());
        assertEquals("Your table is ready", heard.get(1).getBundleExtra("data").getString("message"));

        // The store home hears of its answered service call.
        service.onMessageReceived(data("category", "COMPLETE_SERVICE_REQUEST"));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AlertDialog shows its text in the android.R.id.message view.
        assertEquals(home.getString(R.string.call_for_service_notification_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The BROADCAST category is expected on broadcastChannel, with the message as the
        // notification text.
        service.onMessageReceived(data("category", "BROADCAST", "title", "Patio open", "message", "Come sit outside"));
        // A message built from a raw bundle with gcm.n.* keys carries a notification part rather
        // than plain data, and it is expected on generalChannel.
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "GoPlace");
        payload.putString("gcm.n.body", "New dishes this week");
        service.onMessageReceived(new RemoteMessage(payload));
        // Keying each notification by its text keeps the check independent of posting order.
        Map<String, String> channels = new HashMap<>();
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            channels.put(shadowOf(posted).getContentText().toString(), posted.getChannelId());
        }
        assertEquals(Map.of("Come sit outside", "broadcastChannel", "New dishes this week", "generalChannel"), channels);
        assertNotNull(notifications.getNotificationChannel("broadcastChannel"));
        assertNotNull(notifications.getNotificationChannel("generalChannel"));

        // A data message with a title and no text is still shown.
        service.onMessageReceived(data("title", "Patio open"));
        // Three: the two above plus this one, which has no category and only a title yet still
        // posts a notification.
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aNewTokenGoesOutWithTheNextRequests() {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        // The token is handed to the service directly, as Firebase would deliver it, and it is
        // stored in SnappySingleton at once.
        Robolectric.setupService(SnappyFirebaseMessagingService.class).onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", SnappySingleton.getInstance().getGcmToken());
        // Opening feedback makes a backend request, and the test waits until the backend has seen
        // the new token for user u1001.
        click(home.findViewById(R.id.store_home_feedback));
        next(StoreFeedbackActivity.class);
        until("a request with the token", () -> "fcm-token-2".equals(backend.deviceToken("u1001")));
    }

    /**
     * Turns alternating key and value arguments into a data-only message; the arguments must come
     * in pairs, or reading pairs[i + 1] runs past the end.
     */
    private static RemoteMessage data(String... pairs) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("100000000000@fcm.googleapis.com");
        for (int i = 0; i < pairs.length; i += 2) {
            message.addData(pairs[i], pairs[i + 1]);
        }
        return message.build();
    }
}

/*
 * Handles Firebase Cloud Messaging for the app: a new registration token goes to SnappySingleton,
 * and each incoming message is routed by its "category" data value. Order, line-up and service
 * categories become local broadcasts that carry the whole data map. The broadcast category, and
 * messages that have no category, become system notifications that open SplashActivity. On Android
 * O and later, displayNotification creates its channel before posting.
 */
package io.dalvimex.snappy.client.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.util.AppConstants;

import java.util.Map;
import java.util.Random;

public class SnappyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * GENERAL_CHANNEL carries messages that have a notification payload and no category;
     * BROADCAST_CHANNEL carries the other messages that are shown.
     */
    private static final String GENERAL_CHANNEL = "generalChannel";
    private static final String BROADCAST_CHANNEL = "broadcastChannel";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Stores the new token on the app-wide singleton each time Firebase issues one.
        SnappySingleton.getInstance().setGcmToken(s);
    }

    /**
     * Posts a notification that opens SplashActivity as a launcher start. The PendingIntent uses
     * request code 0 and is immutable, so every notification shares it and each tap can fire it.
     */
    private void displayNotification(String title, String message, String channelTitle, String channelId) {
        Intent intent = new Intent(this, SplashActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because a service context, not an activity, starts this
        // intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Messages over 50 characters get BigTextStyle, so the expanded notification shows the
        // full text instead of one cut-off line; a null message skips this.
        if (message != null && message.length() > 50) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            notification.setStyle(bigTextStyle);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The call repeats for every notification, and Android
        // treats re-creating an existing id as an update, not a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Random rand = new Random();
        // nextInt(8999) yields 0 to 8998, so ids fall between 1000 and 9998; distinct ids stop
        // notifications from replacing each other, though two equal draws would.
        int number = rand.nextInt(8999) + 1000;
        notificationManager.notify(number, notification.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Intent broadcast = null;
        String category = data.get("category");
        if (category != null) {
            // Accept and reject share ORDER_UPDATE_EVENT, and the two line-up categories share
            // LINEUP_UPDATE_EVENT; receivers can tell them apart by the category copied into the
            // extras.
            switch (category) {
                case AppConstants.EVENT_CATEGORY_ORDER_ACCEPT:
                case AppConstants.EVENT_CATEGORY_ORDER_REJECT:
                    broadcast = new Intent(AppConstants.ORDER_UPDATE_EVENT);
                    break;
                case AppConstants.EVENT_CATEGORY_LINEUP_READY_BE_SEATED:
                case AppConstants.EVENT_CATEGORY_DELETE_LINEUP:
                    broadcast = new Intent(AppConstants.LINEUP_UPDATE_EVENT);
                    break;
                case AppConstants.EVENT_CATEGORY_COMPLETE_SERVICE_REQUEST:
                    broadcast = new Intent(AppConstants.SERVICE_UPDATE_EVENT);
                    break;
                case AppConstants.EVENT_CATEGORY_BROADCAST:
                    displayNotification(data.get("title"), data.get("message"), "Updates", BROADCAST_CHANNEL);
                    break;
                // A category not listed here produces neither a notification nor a broadcast.
                default:
                    break;
            }
        } else if (remoteMessage.getNotification() != null) {
            // Without a category, a notification payload takes priority and supplies the title and
            // body.
            displayNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), "Information", GENERAL_CHANNEL);
        } else {
            // Data-only messages without a category are shown from the data map's title and
            // message, which are null when those keys are absent.
            displayNotification(data.get("title"), data.get("message"), "Updates", BROADCAST_CHANNEL);
        }

        if (broadcast != null) {
            // Every data entry, including "category", is copied into a Bundle under the "data"
            // extra; LocalBroadcastManager delivers it only to receivers inside this app.
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            broadcast.putExtra("data", bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}

/*
 * Turns each incoming push data message into a system notification. onMessageReceived reads the
 * title, message and url data fields and hands them to showNotification. That method builds an
 * intent for WebViewActivity, which views the url when one is given, and wraps it in a
 * PendingIntent. It then posts a big-text notification on a single channel, creating that channel
 * first on Android O and later.
 */
package com.bralarix.clubenergy.android.core.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bralarix.clubenergy.android.R;
import com.bralarix.clubenergy.android.view.activity.WebViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Shared by the builder and the channel created on Android O; the two must match, because on O
     * and later a notification needs an existing channel to be shown.
     */
    private String CHANNEL_ID = "2424";

    public FirebaseMessagingService() {
    }

    private void showNotification(String title, String body, String url) {

        Intent defaultIntent = new Intent(this, WebViewActivity.class);

        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Without a url the intent carries no action or data, only the target activity.
        if (url != null) {
            defaultIntent.setAction(Intent.ACTION_VIEW);
            defaultIntent.setData(Uri.parse(url));
        }



        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, defaultIntent, 0);

        // The big-text style shows the full body when the notification is expanded; the plain
        // content text is the collapsed view.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(title);
        bigText.bigText(body);



        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.logo_club)
                .setStyle(bigText)
                .setContentIntent(pendingIntent);

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If the manager is unavailable, the message is dropped without a notification.
        if (nManager != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Creating a channel that already exists is allowed, so this can run on every
                // message; low importance means the notification makes no sound.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nManager.createNotificationChannel(channel);
            }
            // Because the id is always 0, each new notification replaces the one still on screen.
            nManager.notify(0, mBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Absent fields come back as null; a null url is handled, and a null title or body is
        // passed through as is.
        Map<String, String> data = remoteMessage.getData();

        showNotification(data.get("title"),data.get("message"),data.get("url"));
    }
}

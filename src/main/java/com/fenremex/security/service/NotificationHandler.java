/*
 * Receives Firebase Cloud Messaging messages and, when the data payload has a firebase_url entry,
 * opens FirebaseNotificationActivity with that URL as the url extra and the notification title, if
 * there is one, as the title extra.
 */
package com.fenremex.security.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenremex.security.FirebaseNotificationActivity;

public class NotificationHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if ( remoteMessage.getData().containsKey("firebase_url") ) {
            Intent intent = new Intent(this, FirebaseNotificationActivity.class);
            // A service has no activity task of its own, so startActivity from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A data-only message has no notification block, and so no title.
            if ( remoteMessage.getNotification() != null )
                intent.putExtra("title", remoteMessage.getNotification().getTitle());
            intent.putExtra("url", String.valueOf(remoteMessage.getData().get("firebase_url")));
            startActivity(intent);
        }
    }
}

package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google's Firebase Cloud Messaging service, a Google service not reachable here. A
 * message is delivered by starting the service with an intent (action
 * com.google.firebase.MESSAGING_EVENT) whose extras hold it; see RemoteMessage.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any non-null intent becomes a message regardless of its action; Firebase dispatches by
        // action, sending new tokens to onNewToken.
        if (intent != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

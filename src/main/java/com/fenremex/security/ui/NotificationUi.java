/*
 * Posts an ongoing status notification with id 2 built from a custom RemoteViews layout, and
 * removes it through the nested receiver. show creates the channel on Android 8.0+ and fills the
 * layout's icon, title and text. It sends a tap to the launcher activity and, on Honeycomb or
 * later, wires two close controls that broadcast to closeButtonListener, which cancels id 2. The
 * id is shared by show and the receiver, so both must change together.
 */
package com.fenremex.security.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.watchdog.security.R;
import com.fenremex.security.SplashActivity;

public class NotificationUi {
    private Context context;

    public NotificationUi(Context context) {
        this.context = context;
    }

    public void show() {

        String channel = "persistent";
        String channelName = "NotificationUI";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0+ platforms the notification must be sent to a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel chan = new NotificationChannel(channel,
                    channelName, NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(R.drawable.ic_notification_icon_small);

        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.persistent_notification);
        notificationView.setImageViewResource(R.id.notification_image, R.drawable.ic_notification_icon_large);
        String versionstr = "";

        // The title is picked by comparing a fixed label against several names in order; the first
        // match wins, and a string resource is the fallback.
        if("WATCHDOG".equalsIgnoreCase("ZSO")) {
            versionstr = context.getResources().getString(R.string.zsover);
        } else if ("WATCHDOG".equalsIgnoreCase("WATCHDOG")) {
            versionstr = "Sentry Phone Protect ";
        } else if ("WATCHDOG".equalsIgnoreCase("TRUSTBOX")) {
            versionstr = "Safehold Pocket Shield ";
        } else if ("WATCHDOG".equalsIgnoreCase("MYDATA")) {
            versionstr = "Infokeep Phone Protect ";
        } else if ("WATCHDOG".equalsIgnoreCase("MALWAREFOX")) {
            versionstr = "Vireo Threat Cleaner ";
        } else {
            versionstr = context.getResources().getString(R.string.zmsver);
        }
        notificationView.setTextViewText(R.id.notification_title, versionstr);
        notificationView.setTextViewText(R.id.notification_text, context.getString(R.string.persistent_notification_text));

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        // MAIN with LAUNCHER makes the tap open the app the same way the home screen does.
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContent(notificationView);
        builder.setContentIntent(intent);

        // Show with the lowest priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On Android 8.0+ the channel's low importance governs ranking instead of this
            // priority.
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notificationView.setViewVisibility(R.id.button_close, View.VISIBLE);
            notificationView.setViewVisibility(R.id.image_close, View.VISIBLE);
            Intent closeIntent = new Intent(context, closeButtonListener.class);
            // Both close controls share one broadcast, so either one cancels the notification.
            PendingIntent pendingClose = PendingIntent.getBroadcast(context, 0, closeIntent, 0);
            notificationView.setOnClickPendingIntent(R.id.button_close, pendingClose);
            notificationView.setOnClickPendingIntent(R.id.image_close, pendingClose);
        }

        Notification n = builder.build();
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications; the close
        // controls remove it instead.
        n.flags |= Notification.FLAG_NO_CLEAR;
        // The custom view is set directly on the built notification as well as through setContent.
        n.contentView = notificationView;

        notificationManager.notify(2, n);
    }

    /**
     * Handles the close broadcast by cancelling notification id 2, the id that show posts.
     */
    public static class closeButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(2);
        }
    }
}

package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google's Firebase Cloud Messaging message, a Google service not reachable here. It
 * is read from the extras of the intent that delivers it: the extra "title" is the notification's
 * title, every other extra is a data entry.
 */
public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.equals("title"))
                data.put(key, String.valueOf(extras.get(key)));
        }
        return data;
    }

    // The notification part, or null when the message has no title.
    public Notification getNotification() {
        String title = extras.getString("title");
        return title == null ? null : new Notification(title);
    }

    /**
     * Carries only a title here; Firebase's Notification also has a body, an icon and other
     * getters.
     */
    public static class Notification {
        private final String title;

        Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}

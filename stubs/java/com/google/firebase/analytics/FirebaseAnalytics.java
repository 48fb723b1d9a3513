package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Google's Firebase Analytics, a Google service not reachable here: each event is
 * written to the log (tag "FirebaseAnalytics") instead of being sent.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    // Logs e.g. "Scan category=Scan action=Start label=id=..."
    public void logEvent(String name, Bundle params) {
        // Event names and parameters go unchecked here, unlike Firebase Analytics, which drops
        // events that break its naming rules.
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet())
                text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", text.toString());
    }
}

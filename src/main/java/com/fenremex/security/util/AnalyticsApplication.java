/*
 * Extends the app's application class with analytics access. getAnalytics fetches Firebase
 * Analytics' shared instance for this application. The static logEvent sends one event whose name
 * is the category and whose three string parameters are category, action and label.
 */
package com.fenremex.security.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.security.SecurityApplication;

/**
 * The application class; it hands out the analytics object and logs the app's events.
 */
public class AnalyticsApplication extends SecurityApplication {

    public FirebaseAnalytics getAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }

    // Logs one event named by its category, with category, action and label as its parameters.
    public static void logEvent(Context context, FirebaseAnalytics analytics, String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        // Using the category as the event name means every action and label of one category falls
        // under a single event.
        analytics.logEvent(category, params);
    }
}

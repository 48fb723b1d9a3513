/*
 * Schedules a daily wake-up broadcast back to this receiver and, on each firing, logs a usage
 * analytics event and may start a database update. scheduleAlarm also enables BootReceiver, which
 * calls scheduleAlarm again when it runs, so the daily alarm is set up anew. onReceive reads scan,
 * license and setting values from PreferenceStore and packs them into one label string for the
 * event. It then starts UpdateTask only when automatic updates are enabled and Wi-Fi or mobile
 * data is connected.
 */
package com.fenremex.security.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.activation.UpdateTask;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.PreferenceStore;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import zms.LicenseActivity;
import billing.BillingManager;

public class AlarmReceiver extends BroadcastReceiver {

    public void scheduleAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        int ALARM_REQUEST_CODE = 0;
        // Request code 0 with the same explicit intent yields a matching PendingIntent each time,
        // so scheduling again replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, alarmIntent, 0);
        Calendar calendar = Calendar.getInstance();
        // The two literals never match, so the hour is set to 8; minutes and seconds keep the
        // current time's values.
        if ("watchdog".equalsIgnoreCase("LICENSED"))
            calendar.set(Calendar.HOUR_OF_DAY, 11);
        else
            calendar.set(Calendar.HOUR_OF_DAY, 8);
        Calendar currentCalendar = Calendar.getInstance();
        // Example: at 09:30 the target becomes 08:30 today, which is already past, so it moves to
        // 08:30 tomorrow; at 07:15 it stays 08:15 today.
        if (calendar.before(currentCalendar))
            calendar.add(Calendar.DATE, 1);
        // Inexact repeating lets the system shift the daily delivery, and RTC_WAKEUP wakes the
        // device for it.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
        FirebaseAnalytics mFirebaseAnalytics = application.getAnalytics();
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        String state = "";
        int dbVersion = 0;
        // scan_time is stored in milliseconds; only whether it is zero matters, and zero (never
        // scanned) gives NeedToBeScanned.
        long lastScan = preferenceStore.getLong("scan_time", 0L);
        lastScan = lastScan / 1000;
        if (lastScan == 0) {
            state = "NeedToBeScanned";
        } else {
            long threatsLeft = preferenceStore.getLong("threats_left", 0L);
            if (threatsLeft == 0) {
                state = "Safe";
            } else {
                state = "Malicious";
            }
        }
        // If the engine or its database cannot be read, the label reports db=0.
        try {
            AvEngine avEngine = AvEngine.getInstance(context);
            dbVersion = avEngine.getDatabaseVersion();
        } catch (Exception ex) {
        }
        String type = "";
        String status = "Free";
        // A billing expiry other than -1 wins over a license, and the user counts as Free only
        // when neither applies.
        if (BillingManager.expiryTime != -1) {
            type = "Paid";
            status = "Premium";
        } else if (LicenseActivity.initLicenseState(context) != 0) {
            type = "Licensed";
            status = "Premium";
        } else {
            type = "";
            status = "Free";
        }
        boolean mobileUpdates = preferenceStore.getBoolean("mobile_updates", false);
        boolean pua = preferenceStore.getBoolean("pua_detections", false);
        boolean systemScan = preferenceStore.getBoolean("scan_system_apps", false);
        boolean realTimeProtection = preferenceStore.getBoolean("realtime_protection", false);
        boolean keyloggerProtection = preferenceStore.getBoolean("anti_keylogger", false);
        // With no stored install date the default 0 makes daysSinceInstall count days since the epoch.
        long installDate = preferenceStore.getLong("install_date", 0L);
        Date now = new Date();
        long diff = now.getTime() - installDate;
        // convert truncates, so 47 hours since install counts as 1 day.
        long daysSinceInstall = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        String label = "";
        // Example label:
        // s=Safe&db=0&t=Premium&pt=Paid&mu=true&pua=false&sys=false&rt=true&ak=false&ud=12; Free
        // users get no pt part.
        label += "s=" + state;
        label += "&db=" + String.valueOf(dbVersion);
        if (status.equalsIgnoreCase("Premium"))
            label += "&t=" + status + "&pt=" + type;
        else label += "&t=" + status;
        label += "&mu=" + String.valueOf(mobileUpdates);
        label += "&pua=" + String.valueOf(pua);
        label += "&sys=" + String.valueOf(systemScan);
        label += "&rt=" + String.valueOf(realTimeProtection);
        label += "&ak=" + String.valueOf(keyloggerProtection);
        label += "&ud=" + String.valueOf(daysSinceInstall);
        AnalyticsApplication.logEvent(context, mFirebaseAnalytics, "User", "Active", label);

        boolean autoUpdate = preferenceStore.getBoolean("pautoupdate", false);
        // The analytics event has already been sent, even when automatic updates are off.
        if (!autoUpdate)
            return;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean mobileUpdatesEnabled = preferenceStore.getBoolean("mobile_updates",
                false);

        // Wi-Fi is checked first and always passes true; over mobile data the stored
        // mobile_updates flag is passed instead, and with neither connected no update starts.
        if (wifi != null && wifi.isConnected()) {
            new UpdateTask(true).execute(context);

        } else if (mobile != null && mobile.isConnected()) {
            new UpdateTask(mobileUpdatesEnabled).execute(context);
        }


    }
}

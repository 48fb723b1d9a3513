/*
 * On each broadcast it receives, this receiver re-checks a stored license at most once a day,
 * re-arms the daily alarm and shows the app's notification. It also restarts real-time protection
 * when allowed and releases a BillingManager once its setup is done.
 */
package com.fenremex.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.watchdog.security.R;
import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

import java.util.Calendar;

import zms.LicenseCheckTask;
import billing.BillingManager;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Starts real-time protection.
     *
     * @param context The application context.
     */
    private void startProtection(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        boolean realtimeProtection = store.getBoolean("realtime_protection",
                false);
        boolean prealtime = store.getBoolean("prealtime", false);
        boolean eulaAccepted = store.getBoolean(context.getString(R.string.eula_key),
                false);

        // Protection starts only when prealtime, realtime_protection and the EULA acceptance flag
        // are all true.
        if (!prealtime || !realtimeProtection || !eulaAccepted)
            return;
        AppUtils.startProtection(context, 0);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        // The stored value is in milliseconds and is cut to seconds here; with no stored value the
        // default is now, so the difference is near zero and no check runs.
        Long lastLicenseCheck = store.getLong("last_license_check", Calendar.getInstance().getTimeInMillis()) / 1000;
        String license = store.getString("license", "");

        long timeDifference = Calendar.getInstance().getTimeInMillis() / 1000 - lastLicenseCheck;
        // 86400 seconds is one day; an empty license string skips the check.
        if (timeDifference > 86400 && !license.equals("")) {
            new LicenseCheckTask(context, license).execute();
            // The time is recorded as soon as the task is started, not when it finishes, so a
            // failed check still waits a day before the next one.
            store.putLong("last_license_check", Calendar.getInstance().getTimeInMillis());
        }
        new AlarmReceiver().scheduleAlarm(context);
        NotificationUi notificationUi = new NotificationUi(context);
        notificationUi.show();
        startProtection(context);
        BillingManager billingManager = new BillingManager(context);
        if (billingManager.isSetupDone()) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            billingManager.dispose();
        }
    }
}

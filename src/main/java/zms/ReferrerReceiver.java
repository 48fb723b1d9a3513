/*
 * Handles a broadcast carrying a "referrer" extra made of key=value pairs joined by &. It logs the
 * raw value, reads utm_source and utm_content from it, and stores either a license key or a
 * no-premium flag in PreferenceStore, depending on the source.
 */
package zms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.PreferenceStore;

public class ReferrerReceiver extends BroadcastReceiver {
    private FirebaseAnalytics analytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        String referrer = intent.getStringExtra("referrer");
        // Without a referrer there is nothing to log or parse.
        if (referrer == null || referrer.isEmpty()) {
            return;
        }

        analytics = ((AnalyticsApplication) context.getApplicationContext()).getAnalytics();
        AnalyticsApplication.logEvent(context, analytics, "Campaing", "Received", referrer);

        String source = "";
        String content = "";
        try {
            // Splits only on & and =, so values are used exactly as they appear, and
            // "utm_content=a=b" yields "a". Keys match case-insensitively, and a later duplicate
            // overwrites an earlier one.
            for (String pair : referrer.split("&")) {
                String[] kv = pair.split("=");
                // A matching key with no "=" leaves kv with one element, so kv[1] throws, and the
                // catch below turns that into a silent return.
                if (kv[0].equalsIgnoreCase("utm_source")) {
                    source = kv[1];
                } else if (kv[0].equalsIgnoreCase("utm_content")) {
                    content = kv[1];
                }
            }
            // Both parameters are required, even for the nopremium source, which never uses
            // content.
            if (source == null || source.isEmpty() || content == null || content.isEmpty()) {
                return;
            }
        } catch (Exception e) {
            // invalid params, skip this one
            return;
        }

        if (source.equalsIgnoreCase("license")) {
            // For example, "utm_source=license&utm_content=ABC" stores "ABC" as the license and
            // sets last_license_check to 0.
            preferenceStore.putString("license", content);
            preferenceStore.putLong("last_license_check", 0L);
        }

        if (source.equalsIgnoreCase("nopremium")) {
            preferenceStore.putBoolean("nopremiumcontent", true);
        }
    }
}

/*
 * Checks an activation key against the license server off the main thread and applies the verdict
 * to stored preferences. doInBackground calls checkLicense, which builds the check URL from device
 * and package details, reads the whole reply and parses it with LicenseInfo, updating the stored
 * license as it goes. onPostExecute then sets the premium feature flags from the result on the
 * main thread and reports it back when the context is a LicenseActivity.
 */
package zms;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.watchdog.security.R;
import com.fenremex.security.MainActivity;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class LicenseCheckTask extends AsyncTask<Activity, Void, Integer> {

    private String activationKey;
    private Context context;

    public LicenseCheckTask(Context context, String license) {
        this.context = context;
        this.activationKey = license;
    }

    // Returns 1 when the license is valid, 2 when it is not, 3 when the server could not be reached.
    private int checkLicense(String activationKey) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        String versionName, versionCode, partnerId;

        // If the package info lookup fails, the version fields fall back to "-1" and a different
        // PartnerID is sent, and the check still goes ahead.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            partnerId = "810";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "-1";
            versionCode = "-1";
            partnerId = "800";
        }

        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("check.vendor.example")
                .path("CheckValidate.aspx")
                .appendQueryParameter("cuid", AppUtils.getDeviceId(context))
                .appendQueryParameter("activation_key", activationKey)
                .appendQueryParameter("ProductID", context.getResources().getString(R.string.product_id))
                .appendQueryParameter("PartnerID", partnerId)
                .appendQueryParameter("version", versionName)
                .appendQueryParameter("vi", versionCode)
                .appendQueryParameter("OS", "Android-" + Build.VERSION.RELEASE)
                .appendQueryParameter("ComputerName", AppUtils.getComputerName());

        URL url;
        try {
            url = new URL(builder.build().toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 3;
        }

        // Lines are joined without separators, so the reply reaches LicenseInfo as one string; any
        // connection or read failure yields 3 and leaves stored data untouched.
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
            return 3;
        }

        String xmlResponse = sb.toString();

        LicenseInfo info = new LicenseInfo(xmlResponse);

        // A lifetime reply wins outright and returns 1 without updating the license or
        // last_license_check.
        if (info.isLifetime()) {
            store.put("is_life_time", true);
            return 1;
        }

        if (info.isActivated()) {
            // Any exception thrown while storing is swallowed and falls through to the invalid
            // path below, which clears the license and returns 2.
            try {
                // The key and remaining days are stored only when the task runs for
                // LicenseActivity or MainActivity; for any other context only the check time is
                // recorded.
                if (context instanceof LicenseActivity || context instanceof MainActivity) {
                    store.put("license", info.getLicenseKey());
                    store.put("license_last_time", (long) info.getRemainingDays());
                }
                store.put("last_license_check", System.currentTimeMillis());
                return 1;
            } catch (Exception ignored) {

            }
        }
        // Reached when the reply is neither lifetime nor activated, or when storing failed: the
        // stored key and days are cleared.
        store.put("license", "");
        store.put("license_last_time", 0L);
        return 2;
    }

    @Override
    protected Integer doInBackground(Activity... params) {
        return checkLicense(activationKey);
    }

    @Override
    protected void onPostExecute(Integer result) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        // Result 3 is skipped, so a network failure keeps the current feature state; 1 turns all
        // five flags on and 2 turns them off.
        if (result == 1 || result == 2) {
            boolean sw = result == 1;
            store.put("prealtime", sw);
            store.put("pantikeylogger", sw);
            store.put("pautoupdate", sw);
            store.put("realtime_protection", sw);
            store.put("anti_keylogger", sw);
        }
        // Only a LicenseActivity gets the callback, and it receives every result, including 3.
        if (context instanceof LicenseActivity) {
            ((LicenseActivity) context).onActivationResult(result);
        }
    }
}

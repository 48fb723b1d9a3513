/*
 * Runs a one-shot activation on a background thread: it waits for an install referrer saved in
 * preferences, pulls a partner id, user id and token out of it, and sends them with device and app
 * details to an activation endpoint. activate runs off the UI thread through doInBackground and
 * returns a numeric result code, which onPostExecute hands to showResult to update the activity's
 * views. The activity and the server's error text are captured during activate and read later on
 * the UI thread, so the UI methods rely on activate having run first.
 */
package activation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.watchdog.security.R;
import com.fenremex.security.SplashActivity;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ReferrerActivationTask extends AsyncTask<Activity, Boolean, Integer> {
    /**
     * Assigned only in activate; showResult and showUpdateProgress dereference it.
     */
    private Activity activity;
    /**
     * Stays empty unless the response has a ServerErr line that splits into exactly two parts, so
     * a rejection can show blank text.
     */
    private String serverError = "";

    // Result codes: 0 activated, 1 unreadable response, 2 network error,
    // 3 HTTP error status, 4 missing or invalid referrer, 5 rejected by server
    protected Integer activate(Activity... params) {
        this.activity = params[0];
        String cuid = AppUtils.getDeviceId(this.activity);

        PreferenceStore store = PreferenceStore.getInstance(this.activity);

        String referrer = "";

        // The referrer may arrive shortly after start, so poll for up to ten seconds
        for (int i = 0; i < 10; i++) {
            referrer = store.getString("referrer", "");
            if (referrer.isEmpty()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            } else {
                break;
            }
        }

        if (referrer.isEmpty()) {
            return 4;
        }

        String partnerId = "";
        String userId = "";
        String token = "";
        try {
            // The referrer is read as '&'-joined key=value pairs, with keys matched
            // case-insensitively and later duplicates overwriting earlier ones; for example
            // "utm_source=p1&utm_content=u7_tk9" gives partnerId "p1", userId "u7" and token
            // "tk9". A pair without '=' or a utm_content without '_' throws an index error, which
            // the catch below turns into code 4.
            String[] referrerParts = referrer.split("&");
            for (String rp : referrerParts) {
                String[] rb = rp.split("=");
                if (rb[0].equalsIgnoreCase("utm_source")) {
                    partnerId = rb[1];
                } else if (rb[0].equalsIgnoreCase("utm_content")) {
                    // Only the first two '_' parts are kept, so "u7_tk9_x" still gives token
                    // "tk9".
                    String[] preUserToken = rb[1].split("_");
                    userId = preUserToken[0];
                    token = preUserToken[1];
                }
            }

            if (partnerId.isEmpty() || userId.isEmpty() || token.isEmpty()) {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }

        String version = "";

        // If the package lookup fails, version stays empty and so does the vi parameter derived
        // from it.
        try {
            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String urlStr = "https://api.example/api/activation/mobile?cuid=%s&version=%s&vi=%s&OS=%s&lang=%s&ProductID=10&PartnerID=%s&UserId=%s&Token=%s";
        // vi is the version with its dots removed ("2.3.1" becomes "231"), and lang turns a locale
        // such as "en_US" into "en-US"; the values go into the query string as they are, without
        // URL encoding.
        String url = String.format(urlStr,
                cuid,
                version,
                version.replaceAll("\\.", ""),
                Build.VERSION.RELEASE,
                Locale.getDefault().toString().replace('_', '-'),
                partnerId,
                userId,
                token);

        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);

            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            in = connection.getInputStream();

            String resp = IOUtils.toString(in);
            IOUtils.closeQuietly(in);
            in = null;

            String valid = "";
            String verified = "";
            String remaining = "";
            try {
                // The response is read line by line, and the value is the second '='-separated
                // part of the trimmed line, so "Valid=1" gives "1". A Valid, Verified or Remaining
                // line without '=' throws and yields code 1.
                String[] respLines = resp.split("\n");
                for (String ln : respLines) {
                    if (ln.trim().startsWith("Valid")) {
                        valid = ln.trim().split("=")[1];
                    } else if (ln.trim().startsWith("Verified")) {
                        verified = ln.trim().split("=")[1];
                    } else if (ln.trim().startsWith("ServerErr")) {
                        String[] errorParts = ln.trim().split("=");
                        if (errorParts.length == 2) {
                            this.serverError = errorParts[1];
                        }
                    } else if (ln.trim().startsWith("Remaining")) {
                        remaining = ln.trim().split("=")[1];
                    }
                }
            } catch (Exception e) {
                return 1;
            }

            // These values are stored whether or not activation succeeds, so preferences reflect
            // the last server reply.
            store.putString("ZSO_valid", valid);
            store.putString("ZSO_verified", verified);
            store.putString("ZSO_error", this.serverError);
            store.putString("ZSO_remaining", remaining);

            store.putString("partnerId", partnerId);
            store.putString("userId", userId);
            store.putString("token", token);

            // Both flags must be exactly "1"; a missing line leaves an empty string, and the
            // result is 5.
            if (valid.equalsIgnoreCase("1") && verified.equalsIgnoreCase("1")) {
                store.putBoolean("ZSO_initialized", true);
                return 0;
            } else {
                return 5;
            }
        } catch (IOException e) {
            // HttpURLConnection's getInputStream throws for error statuses, so the status is read
            // here: a non-200 status gives code 3, while a status of 200 or an unreadable status
            // gives code 2.
            try {
                int statusCode = connection.getResponseCode();
                if (statusCode != 200) {
                    return 3;
                }
            } catch (IOException err) {
            }

            return 2;
        } finally {
            // in is nulled after a successful read, so this close only acts when reading failed
            // part-way.
            IOUtils.closeQuietly(in);
        }
    }

    protected void showResult(Integer result) {
        TextView txtError = (TextView) this.activity.findViewById(R.id.txtErrorSplash);

        // A result of 0 casts the activity to SplashActivity, so success requires the task to have
        // been started with one. A result of 4 shows a toast and opens a store listing, and any
        // failure to launch it is ignored.
        switch (result) {
            case 0:
                ((SplashActivity) this.activity).enableDefaultProtection();
                break;

            case 5:
                txtError.setText(this.serverError);
                txtError.setVisibility(View.VISIBLE);
                break;

            case 1:
                txtError.setText(R.string.activation_failed);
                txtError.setVisibility(View.VISIBLE);
                break;

            case 2:
                txtError.setText(R.string.activation_net_error);
                txtError.setVisibility(View.VISIBLE);
                break;

            case 3:
                txtError.setText(R.string.activation_conn_error);
                txtError.setVisibility(View.VISIBLE);

                break;

            case 4:
                Toast.makeText(this.activity, R.string.activation_no_referrer, Toast.LENGTH_LONG).show();

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.example.app"));
                    this.activity.startActivity(intent);
                } catch (Exception ignored) {
                }
        }
    }

    protected void showUpdateProgress(Boolean... progress) {
        // Only a true value shows the layout; nothing in this class hides it again.
        if (progress[0]) {
            ((LinearLayout) this.activity.findViewById(R.id.lytUpdateSplash)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Integer doInBackground(Activity... params) {
        // AsyncTask runs this on a worker thread, which is why activate can sleep and do network
        // I/O, and it delivers the return value to onPostExecute on the main thread.
        return activate(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        showUpdateProgress(values);
    }
}

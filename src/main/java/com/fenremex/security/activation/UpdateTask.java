/*
 * Runs an antivirus database update check on a background thread and reports the outcome to
 * whichever screen started it. runUpdate asks the engine whether a newer database exists and
 * downloads it only when forceUpdate is set. It returns a code: 3 for updated, 2 for not needed, 1
 * for failed or for an update that is available but not forced. Progress callbacks switch the
 * update widgets on the main screen or splash screen. showResult logs the outcome, sets a static
 * up-to-date flag, then resumes splash initialization, refreshes the main screen, or posts a
 * notification for any other Context.
 */
package com.fenremex.security.activation;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.MainActivity;
import com.fenremex.security.SplashActivity;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.ScanEngine;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.PreferenceStore;

public class UpdateTask extends AsyncTask<Context, Boolean, Integer> {

    /**
     * Defaults to true, but the only constructor overwrites it; when false, an available update is
     * reported as result 1 without downloading.
     */
    private boolean forceUpdate = true;
    private Context context;

    /**
     * Versions before and after the update, logged by showResult; newVersion stays 0 unless a
     * download completed.
     */
    private int oldVersion = 0;
    private int newVersion = 0;
    private FirebaseAnalytics analytics;

    public UpdateTask(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    @Override
    protected Integer doInBackground(Context... contexts) {
        return runUpdate(contexts);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    protected void onProgressUpdate(Boolean... isStarting) {
        showProgress(isStarting);
    }

    protected Integer runUpdate(Context... contexts) {
        // Only the first Context is used, so execute must receive at least one, and its
        // application Context must be an AnalyticsApplication or the cast fails. Later callbacks
        // read this stored Context.
        this.context = contexts[0];
        this.analytics = ((AnalyticsApplication) context.getApplicationContext()).getAnalytics();

        try {
            ScanEngine engine = AvEngine.getInstance(context);
            oldVersion = engine.getDatabaseVersion();

            // true tells showProgress the check has begun, which on the main screen hides the
            // tooltip and shows the spinner.
            publishProgress(true);

            // null means no download link is requested, only the version comparison.
            if (engine.checkForUpdate(null)) {
                if (forceUpdate) {
                    // false signals that a download is starting, which reveals the update layout
                    // on the splash screen.
                    publishProgress(false);
                    engine.updateDatabase();
                    newVersion = engine.getDatabaseVersion();
                    PreferenceStore preferences = PreferenceStore.getInstance(context);
                    // Stored as milliseconds since the epoch.
                    preferences.putLong("last_update", System.currentTimeMillis());
                    return 3;
                } else {
                    return 1;
                }
            } else {
                return 2;
            }

        } catch (AvException e) {
            // Any engine failure, whether loading, checking or downloading, gets the same code as
            // an available update that was not forced.
            return 1;
        }
    }

    protected void showResult(Integer res) {
        // Example: result 3 going from version 5 to 6 logs "s=Success&old=5&new=6"; code 2 maps to
        // NotNeeded.
        AnalyticsApplication.logEvent(
                context,
                analytics,
                "DB",
                "Update",
                "s=" + (res == 3 ? "Success" : (res == 1 ? "Failed" : "NotNeeded"))
                        + "&old=" + String.valueOf(oldVersion)
                        + "&new=" + String.valueOf(newVersion));
        // Result 1 is the only one that leaves the database marked as out of date.
        SplashActivity.databaseUpToDate = (res == 3 || res == 2);
        // startInitialization is called whatever the result, so the splash screen always
        // continues.
        if (context instanceof SplashActivity) {
            ((SplashActivity) context).startInitialization();
        } else if (context instanceof MainActivity) {
            ProgressBar updateProg = ((Activity) context).findViewById(R.id.progUpdateMain);
            TextView updateView = ((Activity) context).findViewById(R.id.txtUpdateToolTipMain);
            updateProg.setVisibility(View.GONE);
            updateView.setVisibility(View.VISIBLE);

            // For results other than 1, the tooltip keeps its existing text.
            if (res == 1) {
                updateView.setText(context.getResources().getString(R.string.update_failed));
            }

            ((MainActivity) context).updateLastUpdateInfo(System.currentTimeMillis() / 1000);
        } else {
            // A notification is posted only when a download completed; failures and checks that
            // found nothing stay silent outside the two activities.
            if (res == 3) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Channels are needed from Android O onward; the builder below posts to this same
                // "Update" channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("Update", "UpdateTask",
                            NotificationManager.IMPORTANCE_LOW);

                    notificationManager.createNotificationChannel(channel);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Update");
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_icon_large);

                builder.setSmallIcon(R.drawable.ic_notification_icon_small);
                builder.setLargeIcon(largeIcon);
                builder.setContentTitle(context.getString(R.string.db_update_title));

                // If the engine cannot be obtained, the notification text shows version 0.
                int version = 0;
                try {
                    version = AvEngine.getInstance(context).getDatabaseVersion();
                } catch (AvException ex) {
                }

                builder.setContentText(String.format(context.getString(R.string.db_update_notification), version));

                // The fixed id 2 means a later update notification replaces the earlier one.
                notificationManager.notify(2, builder.build());
                largeIcon.recycle();
            }
        }
    }

    protected void showProgress(Boolean... isStarting) {
        // true arrives before the check and false before the download; contexts that are neither
        // activity get no UI changes.
        if (isStarting[0]) {
            if (context instanceof MainActivity) {
                ProgressBar updateProg = ((Activity) context).findViewById(R.id.progUpdateMain);
                TextView updateView = ((Activity) context).findViewById(R.id.txtUpdateToolTipMain);
                updateView.setVisibility(View.GONE);
                updateProg.setVisibility(View.VISIBLE);
            }
        } else {
            if (context instanceof SplashActivity) {
                LinearLayout layout = ((Activity) context).findViewById(R.id.lytUpdateSplash);
                layout.setVisibility(View.VISIBLE);
            }
        }
    }
}

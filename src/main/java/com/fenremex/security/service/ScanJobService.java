/*
 * Runs a threat scan of a single app as a scheduled job, using the file path, package name,
 * keyboard flag and label passed in the job extras. onStartJob stops any earlier scan, builds a
 * FileScanTask on the AvEngine, loads the whitelist, opens results.dat for non-AUTO scans, resets
 * the counters and starts ScanRunnable on its own thread. That thread walks the target and passes
 * this service as the listener, so each result comes back through accept. accept records threats
 * and increments the shared volatile counters, which updateNotification turns into progress. When
 * the loop ends, the thread logs an analytics event, flushes results, reports AUTO results through
 * showScanResult and calls jobFinished.
 */
package com.fenremex.security.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.watchdog.security.R;
import com.fenremex.security.ResultActivity;
import com.fenremex.security.ScanActivity;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FileScanTask;
import com.fenremex.security.core.ScanTarget;
import com.fenremex.security.core.WhiteList;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.ui.ThreatListAdapter;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.ScanEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanJobService extends JobService implements ScanTarget.Listener {

    /**
     * For each scan, scanState moves through IDLE, PREPARE, PROGRESS and FINISH in that order;
     * updateNotification picks its text from it and calls startForeground only while it is IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARE = 1;
    private static final int STATE_PROGRESS = 2;
    private static final int STATE_FINISH = 3;

    /**
     * Compared against scanJob.getKind(); AUTO scans show no progress notification and keep their
     * threat in memory instead of writing it to results.dat.
     */
    private static final int SCAN_TYPE_FAST = 0;
    private static final int SCAN_TYPE_FULL = 1;
    private static final int SCAN_TYPE_SINGLE = 2;
    private static final int SCAN_TYPE_AUTO = 3;

    public class LocalBinder extends Binder {
    }

    private Thread scanThread = null;
    /**
     * Used only as the lock object when accept replaces currentTarget.
     */
    private IBinder binder = new LocalBinder();
    private Gson gson = new Gson();
    private String appName = null;
    /**
     * In an AUTO scan each threat found replaces this value, so only the last one reaches
     * ResultActivity.
     */
    private ThreatListAdapter.Threat pendingResult = null;
    private PrintWriter resultWriter = null;
    /**
     * Volatile because the scan thread writes these while updateNotification also runs on the main
     * thread, called from onStartJob and stopScan.
     */
    private volatile long totalFileCount;
    private volatile long filesScanned;
    private volatile long threatsFound;
    private volatile AppInfo currentTarget;
    private volatile int scanState;
    private volatile long scanStartTime;
    private volatile long scanFinishTime;
    private FirebaseAnalytics analytics;
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static boolean isRunning = false;
    private ScanTarget scanJob;
    private int scanType;
    private String scanTypeName;
    private String scanId;
    private WhiteList exclusionList;
    private JobParameters jobParameters;

    private JSONObject queryRemoteVerdict(String filePath) throws IOException, JSONException {
        // Returns an empty verdict unless the build is ZMS
        if ( !"WATCHDOG".equalsIgnoreCase("ZMS") ) {
            return new JSONObject();
        }
        Uri.Builder urlBuilder = new Uri.Builder()
                .scheme("http")
                .authority("web-protection.example")
                .appendPath("SearchMd5");
        urlBuilder.appendQueryParameter("md5", AppUtils.getFileHash(filePath));

        URL url = new URL(urlBuilder.build().toString());
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        while ((line = br.readLine()) != null)
            responseBuilder.append(line);
        br.close();
        return new JSONObject(responseBuilder.toString());
    }

    private class ScanRunnable implements Runnable {
        // The job this scan runs for; it is finished when the scan ends, interrupted or not.
        private final JobParameters job = jobParameters;

        @Override
        public void run() {
            // The notification reads "preparing" while count() runs; totalFileCount then serves as
            // the divisor for the progress bar.
            scanState = STATE_PREPARE;
            scanStartTime = System.currentTimeMillis();
            totalFileCount = scanJob.count();
            scanState = STATE_PROGRESS;

            while ( scanJob.hasNext() ) {
                scanJob.next();
                // Interruption is checked once per file; an interrupted scan ends its job and returns
                // without logging or flushing results.
                if ( Thread.currentThread().isInterrupted() ) {
                    jobFinished(job, false);
                    return;
                }
                try {
                    // The scan reports its results to accept on this thread; an AvException for
                    // one file is dropped and the loop moves on, still counting that file as
                    // scanned.
                    scanJob.scan(ScanJobService.this);
                } catch ( AvException e ) {
                }
                filesScanned++;
                // Refresh the notification on the first file and periodically afterwards
                if ( filesScanned == 1 ||
                        (scanType == SCAN_TYPE_FAST && filesScanned % 10 == 0) ||
                        (scanType == SCAN_TYPE_FULL && filesScanned % 100 == 0) ) {
                    updateNotification();
                }
            }
            scanState = STATE_FINISH;
            scanFinishTime = System.currentTimeMillis();

            String scanTypeStr;
            switch ( scanType ) {
                case SCAN_TYPE_FAST:
                    scanTypeStr = "FastScan";
                    break;
                case SCAN_TYPE_FULL:
                    scanTypeStr = "FullScan";
                    break;
                case SCAN_TYPE_SINGLE:
                    scanTypeStr = "SingleScan";
                    break;
                case SCAN_TYPE_AUTO:
                    scanTypeStr = "AutoScan";
                    break;
                default:
                    scanTypeStr = "Unkown";
            }
            // Reusing the scanId from the Start event ties the two analytics events together; d is
            // the duration in milliseconds.
            AnalyticsApplication.logEvent(getApplicationContext(), analytics, "Scan", "Finish", "id=" + scanId + "&t=" + scanTypeStr +
                    "&nf=" + filesScanned + "&nt=" + threatsFound + "&st=" + scanStartTime + "&ft=" + scanFinishTime +
                    "&d=" + String.valueOf(scanFinishTime - scanStartTime));

            exclusionList = null;

            // resultWriter is opened only for non-AUTO scans; flushing writes the buffered JSON
            // lines to results.dat before the job ends.
            if ( resultWriter != null )
                resultWriter.flush();
            // With scanState now FINISH, this call leaves foreground mode but keeps the
            // notification, showing the completed text and final progress.
            updateNotification();
            scanJob.setContext(null);
            // Only AUTO scans report their result here, and showScanResult also stops the service.
            if ( scanType == SCAN_TYPE_AUTO ) {
                showScanResult();
            }
            jobFinished(job, false);
        }
    }

    /**
     * Creates a fresh scanId for each scan and starts ScanRunnable on a new thread; onStartJob
     * calls it after the counters, state and notification have been reset.
     */
    private void startScanThread() {
        scanId = UUID.randomUUID().toString();

        String scanTypeStr;
        switch ( scanType ) {
            case SCAN_TYPE_FAST:
                scanTypeStr = "FastScan";
                break;
            case SCAN_TYPE_FULL:
                scanTypeStr = "FullScan";
                break;
            case SCAN_TYPE_SINGLE:
                scanTypeStr = "SingleScan";
                break;
            case SCAN_TYPE_AUTO:
                scanTypeStr = "AutoScan";
                break;
            default:
                scanTypeStr = "Unkown";
        }
        AnalyticsApplication.logEvent(getApplicationContext(), analytics, "Scan", "Start", "id=" + scanId + "&t=" + scanTypeStr);

        scanThread = new Thread(new ScanRunnable());
        scanThread.start();
    }

    /**
     * Posts or updates notification 1 on the Scan channel. Progress is filesScanned over
     * totalFileCount, scaled to 1000: 250 of 1000 files gives 0.25 and a bar at 250, and a total
     * of zero gives 0, which avoids dividing by zero.
     */
    private void updateNotification() {
        if ( scanType == SCAN_TYPE_AUTO )
            return;
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Scan", "ScanService", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Scan");
        final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_icon_large);
        builder.setSmallIcon(R.drawable.ic_notification_icon_small);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(String.format("%s - %s", getResources().getString(R.string.app_publisher), scanTypeName));
        String description = "";
        switch ( scanState ) {
            case STATE_IDLE:
            case STATE_PREPARE:
                description = getResources().getString(R.string.notif_scan_preparing);
                break;
            case STATE_PROGRESS:
                description = getResources().getString(R.string.notif_scan_progress);
                break;
            case STATE_FINISH:
                description = getResources().getString(R.string.notif_scan_completed);
                break;
        }
        builder.setContentText(description);
        int maxProgress = 1000;
        double progress = 0.0;
        if ( totalFileCount == 0 ) {
            progress = 0.0;
        } else {
            progress = (double) filesScanned / totalFileCount;
        }
        builder.setProgress(maxProgress, (int) (maxProgress * progress), false);
        final Intent resultIntent = new Intent(this, ScanActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        final Notification notification = builder.build();

        // On finish the service leaves foreground mode first while keeping the notification, and
        // the notify below then replaces it with the completed text.
        if ( scanState == STATE_FINISH ) {
            stopForeground(false);
        }

        // Only the first call of a scan, made from onStartJob while the state is still IDLE, puts
        // the service in the foreground; later calls update the same id.
        if ( scanState == STATE_IDLE ) {
            startForeground(1, notification);
        } else {
            notificationManager.notify(1, notification);
        }

        largeIcon.recycle();
    }

    /**
     * Posts an auto-cancelling notification on the AutoScan channel under id 1, so it replaces any
     * scan progress notification.
     */
    public void showNotification(String title, String appName) {
        final Intent intent = new Intent();
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_icon_large);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("AutoScan", "AutoScanService", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AutoScan");

        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.ic_notification_icon_small);
        builder.setContentTitle(title);
        builder.setContentText(appName);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(1, notification);
        largeIcon.recycle();
    }

    /**
     * AUTO scans return early, so the result notification posted by showNotification, which shares
     * id 1, is not removed when the service is destroyed.
     */
    private void cancelNotification() {
        if ( scanType == SCAN_TYPE_AUTO )
            return;

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        stopForeground(false);
        notificationManager.cancel(1);
    }

    /**
     * A clean result shows the appsafe notification with the app's label; a threat opens
     * ResultActivity in a fresh task with the stored threat and the scan figures. In both cases
     * the service then leaves the foreground and stops itself.
     */
    private void showScanResult() {
        if ( threatsFound == 0 ) {
            showNotification(getResources().getString(R.string.appsafe), appName);
        } else {
            long scanDuration = System.currentTimeMillis() - scanStartTime;
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("scan", SCAN_TYPE_AUTO);
            intent.putExtra("scan_result", pendingResult);
            // onStartJob always creates scanJob as a FileScanTask, so this cast holds.
            intent.putExtra("app_info", ((FileScanTask) scanJob).entry);
            intent.putExtra("scan_type", scanTypeName);
            intent.putExtra("threats_found", threatsFound);
            intent.putExtra("files_scanned", filesScanned);
            intent.putExtra("scan_starttime", scanStartTime);
            // The reported duration is at least 1000 ms: a 400 ms scan is reported as 1000.
            intent.putExtra("scan_duration", scanDuration < 1000 ? 1000 : scanDuration);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        stopForeground(false);
        stopSelf();
    }

    @Override
    public void accept(ScanEvent event) {
        if ( exclusionList.contains(event.app.path) )
            return;
        synchronized ( binder ) {
            currentTarget = event.app;
        }
        try {
            JSONObject resultObject = new JSONObject(event.response);
            String threatName = resultObject.getString("threat_name");
            if ( !resultObject.getBoolean("result") || threatName.equalsIgnoreCase("Clean") ) {
                // Entries without a package name are not sent for the remote check and count as
                // clean.
                if ( event.app.packageName == null )
                    return;
                JSONObject cloudResultObject = queryRemoteVerdict(event.app.path);
                if ( !cloudResultObject.getBoolean("r") )
                    return;
                ThreatListAdapter.Threat threat = new ThreatListAdapter.Threat(cloudResultObject.getString("tn"), event.app.path, event.app.packageName);
                threatsFound++;
                if ( scanType == SCAN_TYPE_AUTO ) {
                    pendingResult = threat;
                    return;
                }
                resultWriter.print(gson.toJson(threat) + "\n");
                return;
            }
            ThreatListAdapter.Threat threat = new ThreatListAdapter.Threat(threatName, event.app.path, event.app.packageName);
            threatsFound++;
            if ( scanType == SCAN_TYPE_AUTO ) {
                pendingResult = threat;
                return;
            }
            resultWriter.print(gson.toJson(threat) + "\n");
            return;
        } catch ( JSONException ignored ) {
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        stopScan(false);
        jobParameters = params;
        try {
            AppInfo appInfo = new AppInfo(params.getExtras().getString("file_path"),
                    params.getExtras().getString("name"),
                    params.getExtras().getBoolean("is_keyboard"));
            scanJob = new FileScanTask(this, AvEngine.getInstance(this), appInfo);
            scanJob.setEngine(AvEngine.getInstance(this));
            scanJob.setContext(this);
        } catch ( AvException e ) {
            throw new RuntimeException("Couldn't get engine instance.");
        }
        scanType = scanJob.getKind();
        scanTypeName = scanJob.getTitle();
        if ( scanType == SCAN_TYPE_AUTO ) {
            appName = params.getExtras().getString("appname");
        }
        exclusionList = WhiteList.getInstance(this);
        exclusionList.load();
        // Non-AUTO scans start with an empty results.dat: the previous writer is closed and the
        // file deleted before a new writer opens it.
        if ( scanType != SCAN_TYPE_AUTO ) {
            File resultsFile = new File(getFilesDir() + File.separator + "results.dat");
            org.apache.commons.io.IOUtils.closeQuietly(resultWriter);
            resultsFile.delete();
            try {
                resultWriter = new PrintWriter(resultsFile);
            } catch ( FileNotFoundException e ) {
                throw new RuntimeException("Couldn't save scan results");
            }
        }
        // Counters and state are reset before updateNotification, so the first notification shows
        // "preparing" at zero progress and calls startForeground.
        totalFileCount = 0;
        filesScanned = 0;
        threatsFound = 0;
        currentTarget = null;
        scanState = STATE_IDLE;
        updateNotification();
        startScanThread();
        // Returning true keeps the job open while the thread works; ScanRunnable ends it with
        // jobFinished.
        return true;
    }

    /**
     * Interrupts the scan thread and waits up to 5 s for it to end; if it is still running after
     * that, this method returns anyway.
     */
    public void stopScan(boolean abort) {
        if(scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();

            try {
                scanThread.join(5000L);
            } catch (InterruptedException ignored) {}
        }

        // abort marks the scan finished and shows the completed notification without logging it.
        if(abort) {
            scanState = STATE_FINISH;
            scanFinishTime = System.currentTimeMillis();
            updateNotification();
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }

    @Override
    public void onCreate() {
        isRunning = true;
        // The application object must be an AnalyticsApplication, or this cast throws.
        analytics = ((AnalyticsApplication) getApplication()).getAnalytics();
    }

    @Override
    public void onDestroy() {
        // The scan thread is stopped before its writer is closed and notification 1 is removed.
        stopScan(false);
        if (resultWriter != null)
            org.apache.commons.io.IOUtils.closeQuietly(resultWriter);
        // For AUTO scans this does nothing, so their result notification stays visible after the
        // service is destroyed.
        cancelNotification();
        isRunning = false;
    }
}

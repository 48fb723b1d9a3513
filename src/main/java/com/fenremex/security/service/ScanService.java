/*
 * Runs one virus scan at a time as a started, bindable Android service. onStartCommand stops any
 * prior scan, takes a serialized ScanTarget from the intent, connects it to the engine, resets the
 * counters and starts ScanTask on a new thread. ScanTask walks the target's items and passes this
 * service as the listener, so each verdict arrives in accept. accept counts threats and either
 * writes them to results.dat or, for kind 3, keeps the last one for showResults. Progress lives in
 * volatile fields that ScanBinder exposes to bound clients, and updateNotification mirrors it in a
 * foreground notification with id 1.
 */
package com.fenremex.security.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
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
import com.fenremex.security.exception.AvException;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FileScanTask;
import com.fenremex.security.core.ScanTarget;
import com.fenremex.security.core.WhiteList;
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

public class ScanService extends Service implements ScanTarget.Listener {

    /**
     * Set in onCreate and cleared in onDestroy, so other code can tell whether an instance exists
     * without binding.
     */
    public static boolean running = false;

    /**
     * Returned to bound clients by onBind. Each getter reads the service's fields live, so two
     * calls can see values from different moments of the scan, for example filesScanned read after
     * totalFiles.
     */
    public class ScanBinder extends Binder {
        public int getScanState() {
            return scanState;
        }

        public long getTotalFiles() {
            return totalFiles;
        }

        public long getFilesScanned() {
            return filesScanned;
        }

        public long getThreatsFound() {
            return threatsFound;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public AppInfo getLastResult(){
            // Locks this binder, which is the same object accept locks as binder, so this read is
            // ordered with the update of currentTarget.
            synchronized (this) {
                return currentTarget;
            }
        }

        public String getScanId() {
            return scanId;
        }

        public int getScanType() {
            return scanType;
        }

        public String getScanTypeName() {
            return scanTypeName;
        }

        /**
         * Interrupts and waits for the scan thread, then marks the scan finished (state 3) with an
         * end time; a plain interrupt leaves the state unchanged.
         */
        public void abortScan() {
            stopScan(true);
        }
    }

    /**
     * Body of the background scan thread. scanState moves from 1 (counting) to 2 (scanning) to 3
     * (finished); state 0 is set earlier by onStartCommand.
     */
    private class ScanTask implements Runnable {

        @Override
        public void run() {
            String type;

            scanState = 1;
            startTime = System.currentTimeMillis();
            // The count is taken before scanning so the notification's progress bar has a
            // denominator.
            totalFiles = scanJob.count();
            scanState = 2;
            while (scanJob.hasNext()) {
                scanJob.next();

                // Interruption is checked only between items, so stopScan's interrupt takes effect
                // before the next item is scanned. Returning here leaves scanState as it is; only
                // stopScan(true) marks an interrupted scan as finished.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // A failed item is still counted as scanned below but yields no verdict.
                try {
                    scanJob.scan(ScanService.this);
                } catch (AvException ex) {
                }

                filesScanned++;

                // Throttles notification updates: after the first item, then every 10th item for
                // kind 0 and every 100th for kind 1. Kinds 2 and 3 update only here and at the
                // end. For example, a kind 1 scan of 250 items updates at 1, 100 and 200, then
                // once more when finished.
                if (filesScanned == 1 ||
                        ((scanType == 0) && (filesScanned % 10 == 0)) ||
                        ((scanType == 1) && (filesScanned % 100 == 0))) {
                    updateNotification();
                }
            }

            scanState = 3;
            endTime = System.currentTimeMillis();

            type = "Unkown";
            switch (scanType) {
                case 0:
                    type = "FastScan";
                    break;
                case 1:
                    type = "FullScan";
                    break;
                case 2:
                    type = "SingleScan";
                    break;
                case 3:
                    type = "AutoScan";
                    break;
            }
            // The finish event records the duration as endTime - startTime in ms, so st=1000 and
            // ft=4500 give d=3500.
            AnalyticsApplication.logEvent(getApplicationContext(),
                    analytics,
                    "Scan",
                    "Finish",
                    "id=" + scanId + "&t=" + type + "&nf=" + filesScanned + "&nt=" + threatsFound + "&st=" + startTime + "&ft=" + endTime + "&d=" + String.valueOf(endTime - startTime));

            // Drops the whitelist reference; onStartCommand loads a fresh one for the next scan.
            ignoreList = null;

            // Flushing makes results.dat hold every threat line at the end of the scan; the writer
            // itself stays open until onDestroy or the next start.
            if (resultWriter != null) {
                resultWriter.flush();
            }

            updateNotification();
            // Detaches the service from the target once scanning ends.
            scanJob.setContext(null);

            // Auto scans (kind 3) post no progress notification and end by reporting results and
            // stopping the service.
            if (scanType == 3){
                showResults();
            }
        }
    }

    /**
     * Scan progress is written on the scan thread and read by binder clients on other threads;
     * volatile makes each write visible. filesScanned is incremented only by ScanTask.
     */
    private volatile long totalFiles;
    private volatile long filesScanned;
    private volatile long threatsFound;
    /**
     * 0 means preparing, 1 counting, 2 scanning and 3 finished; updateNotification and binder
     * clients interpret these values.
     */
    private volatile int scanState;

    private volatile long startTime;
    private volatile long endTime;
    private volatile AppInfo currentTarget;
    private Thread scanThread = null;
    private String scanId;
    private int scanType;
    private String scanTypeName;
    /**
     * Paths contained in this whitelist are skipped by accept.
     */
    private WhiteList ignoreList;

    private IBinder binder = new ScanBinder();
    /**
     * Receives one JSON-encoded threat per line for every kind except 3; it is created in
     * onStartCommand.
     */
    private PrintWriter resultWriter = null;

    private Gson gson = new Gson();
    private ScanTarget scanJob;

    private String appName = null;
    /**
     * For auto scans only the most recent threat is held here; showResults passes it to the result
     * screen.
     */
    private ThreatListAdapter.Threat pendingThreat = null;
    private FirebaseAnalytics analytics;

    /**
     * Past the early return, it hashes the file, builds a query URL from the hash and reads the
     * whole response. The lines are joined without separators and parsed as one JSON object, whose
     * "r" and "tn" fields accept reads.
     */
    private JSONObject queryMd5Verdict(String filePath) throws IOException, JSONException {
        if (!"WATCHDOG".equalsIgnoreCase("ZMS")) {
            return new JSONObject();
        }

        Uri.Builder b = new Uri.Builder();
        b.scheme("http")
                .authority("cloud-lookup.example")
                .appendPath("SearchMd5")
                .appendQueryParameter("md5", AppUtils.getFileHash(filePath));

        URL url = new URL(b.build().toString());
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        bufferedReader.close();
        return new JSONObject(stringBuilder.toString());
    }

    /**
     * Assigns a fresh id so that the start and finish analytics events of one scan can be matched,
     * then runs ScanTask on a new thread. scanThread is overwritten, so the previous thread must
     * already have been stopped, as onStartCommand does first.
     */
    private void startScan() {
        scanId = UUID.randomUUID().toString();
        String type = "Unkown";
        switch (scanType) {
            case 0:
                type = "FastScan";
                break;
            case 1:
                type = "FullScan";
                break;
            case 2:
                type = "SingleScan";
                break;
            case 3:
                type = "AutoScan";
                break;
        }
        AnalyticsApplication.logEvent(getApplicationContext(),
                analytics,
                "Scan",
                "Start",
                "id=" + scanId + "&t=" + type);
        scanThread = new Thread(new ScanTask());
        scanThread.start();
    }

    /**
     * Rebuilds the whole progress notification from the current fields on each call; kind 3 scans
     * show none.
     */
    private void updateNotification() {
        NotificationManager notificationManager;
        NotificationCompat.Builder notificationBuilder;
        Bitmap iconBitmap;
        String notificationText;
        String channel = "Scan";
        String channelName = "ScanService";

        if (scanType == 3){
            return;
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0+ platforms the notification must be sent to a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel whose id already exists does not duplicate it, so each update can
            // repeat this call.
            NotificationChannel chan = new NotificationChannel(channel,
                    channelName, NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(chan);
        }
        notificationBuilder = new NotificationCompat.Builder(this, channel);
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_icon_large);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small);
        notificationBuilder.setLargeIcon(iconBitmap);
        notificationBuilder.setContentTitle(String.format("%s - %s", getResources().getString(R.string.app_publisher), scanTypeName));
        notificationText = "";
        switch (scanState) {
            case 0:
            case 1:
                notificationText = getResources().getString(R.string.notif_scan_preparing);
                break;
            case 2:
                notificationText = getResources().getString(R.string.notif_scan_progress);
                break;
            case 3:
                notificationText = getResources().getString(R.string.notif_scan_completed);
                break;
        }
        notificationBuilder.setContentText(notificationText);
        // Progress is out of 1000: 250 of 1000 items gives 250, and a zero total while still
        // counting gives 0 rather than dividing by zero.
        notificationBuilder.setProgress(1000, (int) (1000 * ((totalFiles == 0)? 0.0f: ((double) filesScanned / totalFiles))), false);
        Intent notificationIntent = new Intent(this, ScanActivity.class);
        // A tap reuses an existing ScanActivity on top of the task instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // When the scan is finished, the service leaves the foreground but keeps the notification
        // (false), so the completed message stays visible.
        if (scanState == 3) {
            stopForeground(false);
        }
        // State 0 is set only in onStartCommand, so the first call of a scan promotes the service
        // to the foreground; later calls update the same id 1 notification.
        if (scanState == 0){
            startForeground(1, notification);
        } else {
            notificationManager.notify(1, notification);
        }
        iconBitmap.recycle();
    }

    /**
     * Kind 3 never posted the progress notification, so there is nothing to remove.
     */
    private void cancelNotification() {
        if (scanType == 3){
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        stopForeground(false);
        notificationManager.cancel(1);
    }

    /**
     * Called on the scan thread at the end of an auto scan. With no threats it posts a
     * notification carrying the app name from the start intent. Otherwise it opens ResultActivity
     * with the last threat and the scan totals, and scanJob must be a FileScanTask for the cast to
     * hold. In both cases the service then stops itself.
     */
    private void showResults(){
        if(threatsFound==0){
            showAutoScanNotification(getResources().getString(R.string.appsafe),appName);
        }else{
            long duration = System.currentTimeMillis() - startTime;
            Intent resultIntent = new Intent(this,ResultActivity.class);
            resultIntent.putExtra("scan",3);
            resultIntent.putExtra("scan_result",pendingThreat);
            resultIntent.putExtra("app_info",((FileScanTask) scanJob).entry);
            resultIntent.putExtra("scan_type",scanTypeName);
            resultIntent.putExtra("threats_found", threatsFound);
            resultIntent.putExtra("files_scanned",filesScanned);
            resultIntent.putExtra("scan_starttime",startTime);
            // The reported duration is at least one second, so a 400 ms scan is shown as 1000 ms.
            resultIntent.putExtra("scan_duration",duration<1000?1000:duration);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
            // replaces whatever that task already held.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(resultIntent);
        }
        stopForeground(false);
        stopSelf();
    }

    /**
     * Listener callback that scanJob.scan receives for each item. A whitelisted path returns
     * before anything is recorded, although ScanTask still counts it as scanned. A local verdict
     * counts only when "result" is true and the name is not "Clean" in any letter case. Otherwise,
     * items with a package name get a remote hash lookup. JSON or I/O errors drop that item's
     * verdict.
     */
    @Override
    public void accept(ScanEvent event) {
        if (ignoreList.contains(event.app.path)) {
            return;
        }

        // Uses the same lock as ScanBinder.getLastResult, since binder is that ScanBinder.
        synchronized (binder) {
            currentTarget = event.app;
        }

        try {
            JSONObject result = new JSONObject(event.response);

            String threatName = result.getString("threat_name");
            /* scanner has detected a threat */
            if (result.getBoolean("result") && (!threatName.equalsIgnoreCase("Clean"))) {
                threatsFound++;
                ThreatListAdapter.Threat threat = new ThreatListAdapter.Threat(threatName, event.app.path, event.app.packageName);

                // Auto scans keep only the latest threat instead of writing it to the file.
                if (scanType == 3) {
                    pendingThreat = threat;
                } else {
                    resultWriter.print(gson.toJson(threat) + "\n");
                }

                return;
            }

            // Only items that have a package name go to the remote lookup.
            if (event.app.packageName == null) {
                return;
            }

            // not detected locally: ask the cloud md5 lookup
            JSONObject verdict = queryMd5Verdict(event.app.path);
            if (!verdict.getBoolean("r")) {
                return;
            }

            ThreatListAdapter.Threat threat = new ThreatListAdapter.Threat(verdict.getString("tn"), event.app.path, event.app.packageName);
            threatsFound++;
            if (scanType == 3) {
                pendingThreat = threat;
            } else {
                resultWriter.print(gson.toJson(threat) + "\n");
            }
        } catch (JSONException | IOException e) {
        }
    }

    /**
     * Posts a dismissable notification on its own channel under id 1, replacing any scan progress
     * notification with that id. Its content intent wraps an empty Intent.
     */
    public void showAutoScanNotification(String title, String description){
        String channel = "AutoScan";
        String channelName = "AutoScanService";

        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, new Intent(),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_icon_large);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0+ platforms the notification must be sent to a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel chan = new NotificationChannel(channel,
                    channelName, NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.ic_notification_icon_small);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(1, builder.build());
        largeIcon.recycle();
    }


    /**
     * Interrupts a running scan thread and waits up to 5 seconds; if the thread has not ended by
     * then, this returns anyway. With abort it also marks the scan finished and refreshes the
     * notification. Without abort the state is left for the caller to reset or discard.
     */
    public void stopScan(boolean abort) {
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
            try {
                scanThread.join(5000);
            } catch (InterruptedException ex) {
            }
        }

        if (abort) {
            scanState = 3;
            endTime = System.currentTimeMillis();
            updateNotification();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        running = true;
        analytics = ((AnalyticsApplication) getApplication()).getAnalytics();
    }

    @Override
    public void onDestroy() {
        // The scan is stopped first, so that it writes nothing to a closed writer.
        stopScan(false);

        if (resultWriter != null) {
            org.apache.commons.io.IOUtils.closeQuietly(resultWriter);
        }

        cancelNotification();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any running scan is stopped before its fields are reused for the new one.
        stopScan(false);

        // The intent must carry a Serializable ScanTarget under "scan_object". Because this method
        // returns START_REDELIVER_INTENT, the same intent comes back after a restart.
        scanJob = (ScanTarget) intent.getExtras().getSerializable("scan_object");

        try {
            scanJob.setEngine(AvEngine.getInstance(this));
            scanJob.setContext(this);
        } catch (AvException ex) {
            // Without an engine the service cannot scan, so it fails by throwing.
            throw new RuntimeException("Couldn't get engine instance.");
        }

        scanType = scanJob.getKind();
        scanTypeName = scanJob.getTitle();
        if(scanType == 3) {
            // Only auto scans use the app name, and only in the no-threat notification.
            appName = intent.getExtras().getString("appname");
        }

        ignoreList = WhiteList.getInstance(this);
        ignoreList.load();

        if (scanType != 3) {
            // Each non-auto scan starts a fresh results.dat: the old writer is closed and the file
            // is deleted before it is reopened.
            File resultFile = new File(getFilesDir() + File.separator + "results.dat");
            org.apache.commons.io.IOUtils.closeQuietly(resultWriter);
            resultFile.delete();

            try {
                resultWriter = new PrintWriter(resultFile);
            } catch (FileNotFoundException ex) {
                throw new RuntimeException("Couldn't save scan results");
            }
        }

        // The counters are reset before the first notification so it shows "preparing" with empty
        // progress; scanState 0 makes updateNotification start the foreground.
        totalFiles = 0;
        filesScanned = 0;
        threatsFound = 0;
        currentTarget = null;
        scanState = 0;

        updateNotification();
        startScan();

        // If the process is killed, the system restarts the service with this same intent, which
        // starts the scan over.
        return START_REDELIVER_INTENT;
    }
}

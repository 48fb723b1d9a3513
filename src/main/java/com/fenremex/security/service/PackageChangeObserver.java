/*
 * Runs as a scheduled job that finds packages changed since a stored sequence number and queues a
 * scan for each one installed or updated in the last 45 seconds. onStartJob reads the sequence
 * from the job's seqNum extra, asks PackageManager.getChangedPackages for the changes, and hands
 * each recent package to scheduleAppScan. scheduleAppScan checks the realtime-protection and EULA
 * preferences and works out whether the package is a non-system keyboard or the default SMS app.
 * It then schedules ScanJobService with the package's path, name, keyboard flag and label as
 * extras. The sequence number reached is saved through AppUtils.updatePackageSequence at the end
 * of every run.
 */
package com.fenremex.security.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Telephony;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.watchdog.security.R;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PackageChangeObserver extends JobService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A missing seqNum extra reads as 0, which means no sequence has been recorded yet.
        int startSeqNumber = params.getExtras().getInt("seqNum", 0);
        ChangedPackages changedPackages = getPackageManager().getChangedPackages(startSeqNumber);

        // With no stored sequence, the current sequence number becomes the start, so the second
        // query below reports only changes made after it and earlier changes are never scanned.
        if(startSeqNumber == 0 && changedPackages != null) {
            startSeqNumber = changedPackages.getSequenceNumber();
        }

        changedPackages = getPackageManager().getChangedPackages(startSeqNumber);
        // getChangedPackages returns null when nothing changed since the given number; in that
        // case startSeqNumber is saved unchanged.
        if(changedPackages != null) {

            List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
            // Package names are collected once so that each changed name can be checked by
            // membership; a changed package missing from this list has been removed and is
            // skipped.
            List<String> installedPackages = new ArrayList<String>();

            for(PackageInfo info : packages) {
                installedPackages.add(info.packageName);
            }

            for(String pkgName : changedPackages.getPackageNames()) {

                Date installDate = null;
                try {
                    // lastUpdateTime is set on first install as well as on later updates, so a
                    // freshly updated app is handled the same way as a new one.
                    installDate = installedPackages.contains(pkgName) ? new Date(getPackageManager().getPackageInfo(pkgName, 0).lastUpdateTime) : new Date(1500);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    installDate = new Date(1000);
                }

                // Only packages installed or updated within the last 45 seconds are scanned
                if(installedPackages.contains(pkgName) && (new Date().getTime() - installDate.getTime()) < (1000 * 45) ) {
                    scheduleAppScan(this, pkgName);
                }
            }
            // Moving to the latest sequence number means the next run sees only changes made after
            // this one.
            startSeqNumber = changedPackages.getSequenceNumber();
        }

        AppUtils.updatePackageSequence(this, startSeqNumber);
        // The work is done by now, so the job ends here.
        return false;
    }

    /**
     * Does nothing unless realtime_protection, prealtime and the EULA preference are all true and
     * the package's ApplicationInfo can be found; otherwise it schedules one ScanJobService job
     * for the package.
     */
    private void scheduleAppScan(Context context, String pkgName) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        boolean realtimeScanEnabled = preferenceStore.getBoolean("realtime_protection", false);
        boolean aRealtimeEnabled = preferenceStore.getBoolean("prealtime", false);
        boolean keyloggerBlockerEnabled = preferenceStore.getBoolean("pantikeylogger", false);
        boolean keyloggerNotifyActive = preferenceStore.getBoolean("anti_keylogger", false);
        boolean eulaAccepted = preferenceStore.getBoolean(context.getString(R.string.eula_key), false);

        if ( !aRealtimeEnabled || !realtimeScanEnabled ) {
            return;
        }

        if(!eulaAccepted)
            return;

        String appName = null;
        String appPath = null;
        boolean isKeyboardApp = false;
        ApplicationInfo appInfo = null;

        PackageManager packageManager = context.getPackageManager();

        try {
            appInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        appName = packageManager.getApplicationLabel(appInfo).toString();
        appPath = appInfo.sourceDir;

        // Keyboard detection runs only when both pantikeylogger and anti_keylogger are set;
        // otherwise is_keyboard stays false.
        if ( keyloggerBlockerEnabled && keyloggerNotifyActive ) {
            // Non-system input methods and the default SMS app count as keyboard apps
            List<String> keyboardPackages = new ArrayList<>();
            InputMethodManager imeManager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ( imeManager != null ) {
                for (InputMethodInfo imeInfo : imeManager.getInputMethodList()) {
                    try {
                        int flags = packageManager.getApplicationInfo(imeInfo.getPackageName(), PackageManager.GET_META_DATA).flags;
                        // System input methods are skipped; an input method whose package can't be
                        // looked up is still counted.
                        if ( (flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM )
                            continue;
                    } catch (PackageManager.NameNotFoundException ignored) {}
                    keyboardPackages.add(imeInfo.getPackageName());
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String smsPackage;
                try {
                    smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                    // A default SMS app that is a system app is dropped, in the same way as a
                    // system input method.
                    if ( (packageManager.getApplicationInfo(smsPackage, PackageManager.GET_META_DATA).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ) {
                        smsPackage = null;
                    }
                    if ( smsPackage != null )
                        keyboardPackages.add(smsPackage);
                } catch(PackageManager.NameNotFoundException ignored) {
                }
            }
            // True only if the package being scanned is itself among the collected input method or
            // SMS packages.
            isKeyboardApp = keyboardPackages.contains(pkgName);
        }

        // ScanJobService reads these four keys back in its onStartJob, so the names must match
        // there.
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("file_path", appPath);
        bundle.putString("name", pkgName);
        bundle.putBoolean("is_keyboard", isKeyboardApp);
        bundle.putString("appname", appName);

        ComponentName component = new ComponentName(this, ScanJobService.class);
        // Each package has its own job id, so a pending scan of another package stays queued; a
        // new request for the same package replaces its pending one.
        // The job waits at least 1 s, and the 15 s deadline lets it run even without a network.
        JobInfo.Builder jobBuilder = new JobInfo.Builder(pkgName.hashCode(), component)
                .setExtras(bundle)
                .setMinimumLatency(1000L)
                .setOverrideDeadline(1000L * 15)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if ( jobScheduler != null )
            jobScheduler.schedule(jobBuilder.build());
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry the job if it is stopped before it finishes.
        return true;
    }
}

/*
 * Static helpers shared by the app: date and duration text, dp conversion, installed-app lookups
 * through PackageManager, a device id, a file's MD5, scheduling of the PackageChangeObserver job,
 * and the whitelist and report actions on a Threat. The class keeps no state of its own. The
 * fallback device id lives in PreferenceStore under cuid, and whitelisted paths go to WhiteList.
 * startProtection and updatePackageSequence both end in the same JobScheduler call.
 */
package com.fenremex.security.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.fenremex.security.SecurityApplication;
import com.fenremex.security.core.WhiteList;
import com.fenremex.security.service.PackageChangeObserver;
import com.fenremex.security.ui.ThreatListAdapter.Threat;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import zms.LicenseActivity;

public class AppUtils {

    // Job id of PackageChangeObserver (ScanJobService uses 2)
    private static final int PACKAGE_OBSERVER_JOB_ID = 1;

    public static String formatDate(long millis) {
        // The one-argument form always includes the time of day.
        return formatDate(millis, true);
    }

    // The date in the default locale's short form, with the time of day when withTime is set.
    public static String formatDate(long millis, boolean withTime) {
        DateFormat format = withTime
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.SHORT);
        return format.format(new Date(millis));
    }

    // Minutes and seconds, e.g. 83000 ms gives "01:23" (the duration texts' pattern "%02d:%02d").
    public static String formatDuration(long millis) {
        // Integer division drops leftover milliseconds, and minutes are not capped at 59. For
        // example, 3,700,000 ms gives 3700 seconds, which prints as "61:40".
        long seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static int dpToPx(Context context, int dp) {
        // Multiplies by the screen density and rounds half up. For example, 48 dp at density 2.0
        // gives 96 px, and 5 dp at density 1.5 is 7.5, which rounds to 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // The installed app's icon; the default icon for a file or an app that is not installed.
    public static Drawable getAppIcon(Context context, AppInfo appInfo) {
        PackageManager pm = context.getPackageManager();
        // A file has no package and goes straight to the default icon. A package that is not
        // installed throws NameNotFoundException, which is swallowed so it falls through to the
        // same default.
        if (appInfo.packageName != null) {
            try {
                return pm.getApplicationIcon(appInfo.packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return pm.getDefaultActivityIcon();
    }

    // The installed app's label, or null.
    public static String getAppName(Context context, String packageName) {
        // A null package skips the lookup. findInstalledApp returns null for a package that is not
        // installed, and both cases return null here.
        ApplicationInfo info = packageName == null ? null : findInstalledApp(context, packageName);
        if (info == null)
            return null;
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    // The file name of the path, shown when no app label is known.
    public static String getFileName(String path) {
        // Takes only the last path segment, without touching the file system;
        // "/sdcard/Download/a.apk" gives "a.apk".
        return new File(path).getName();
    }

    // The package whose installed APK is at this path (e.g. /data/app/<package>-1/base.apk), or null.
    public static String getPackageName(String path) {
        // The context comes from SecurityApplication rather than from a parameter. If that context
        // is null, or the path is null, the result is null.
        Context context = SecurityApplication.getAppContext();
        if (context == null || path == null)
            return null;
        // Checks every installed app and compares sourceDir as an exact string, so the same file
        // written another way does not match.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (path.equals(info.sourceDir))
                return info.packageName;
        }
        return null;
    }

    public static ApplicationInfo findInstalledApp(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra metadata. A package that is not installed maps to null
            // instead of an exception.
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The device's ANDROID_ID. A device without one gets a random id, made once and kept as
     * "cuid".
     */
    public static String getDeviceId(Context context) {
        // The ANDROID_ID from Settings.Secure is preferred. Only when it is null does the stored
        // fallback come into play.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null)
            return id;
        PreferenceStore store = PreferenceStore.getInstance(context);
        // The empty default means no id has been stored yet. The first such call stores a new
        // random UUID under cuid, so later calls return that same id.
        id = store.getString("cuid", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            store.putString("cuid", id);
        }
        return id;
    }

    public static String getComputerName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // MD5 of the file's bytes in lower-case hex
    public static String getFileHash(String path) throws IOException {
        // If the path cannot be opened, the constructor throws FileNotFoundException, an
        // IOException, before the try is entered.
        InputStream in = new FileInputStream(path);
        try {
            return DigestUtils.md5Hex(in);
        } finally {
            // The finally block closes the stream even when hashing throws.
            in.close();
        }
    }

    public static void startProtection(Context context, int seqNum) {
        // Forwards seqNum unchanged, so starting protection is the same as scheduling the observer
        // with that sequence.
        updatePackageSequence(context, seqNum);
    }

    /**
     * Schedules the next PackageChangeObserver run, which looks at the package changes after
     * seqNum (0: none seen yet). It runs 10 to 20 seconds later, inside the 45 seconds in which
     * the observer still scans a new install; a new schedule replaces the pending one.
     */
    public static void updatePackageSequence(Context context, int seqNum) {
        PersistableBundle extras = new PersistableBundle();
        // The PersistableBundle carries seqNum into the job's parameters, where the job can read
        // it when it runs.
        extras.putInt("seqNum", seqNum);
        JobInfo job = new JobInfo.Builder(PACKAGE_OBSERVER_JOB_ID, new ComponentName(context, PackageChangeObserver.class))
                .setExtras(extras)
                .setMinimumLatency(10 * 1000L)
                .setOverrideDeadline(20 * 1000L)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getSystemService can return null. In that case no job is scheduled and nothing reports
        // it.
        if (scheduler != null)
            scheduler.schedule(job);
    }

    public static void whitelistThreat(Context context, Threat threat) {
        WhiteList whiteList = WhiteList.getInstance(context);
        // The path b is what gets whitelisted, for app threats and file threats alike. save
        // follows add so the new entry is written.
        whiteList.add(threat.b);
        whiteList.save();
    }

    // Opens a mail to the support address naming the threat, its path and its package.
    public static void reportFalsePositive(Context context, Threat threat) {
        // ACTION_SENDTO with a mailto Uri offers only apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:mobile@brightguard.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "False positive report: " + threat.a);
        // For a file threat c is null, and string concatenation writes the word "null" into the
        // text.
        intent.putExtra(Intent.EXTRA_TEXT, "Threat: " + threat.a + "\nPath: " + threat.b + "\nPackage: " + threat.c);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    // Re-reads the licence state, which turns the premium flags on for a valid licence.
    public static void refreshState(Context context) {
        LicenseActivity.initLicenseState(context);
    }

    // The billing public key: none is held here.
    public static String getLicenseKey() {
        return "";
    }
}

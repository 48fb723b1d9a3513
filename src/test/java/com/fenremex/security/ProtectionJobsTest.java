/*
 * Tests real-time protection end to end. An app install reaches the scanner in one of two ways: it
 * is announced to the manifest's receivers, or the package-change observer job picks it up and
 * schedules one scan job per package. Each scan then either posts a "safe" notification or opens
 * the result screen listing the threat. The helpers set the three preference flags that gate
 * protection, install apps with a set label and update time, and run pending jobs by hand as the
 * scheduler would. The observer job carries a "seqNum" extra and each run leaves a new observer
 * job with the next number, so changes must be registered under the number the pending job holds.
 */
package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenremex.security.service.PackageChangeObserver;
import com.fenremex.security.service.ScanJobService;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.PreferenceStore;
import com.watchdog.security.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProtectionJobsTest {

    /**
     * Writes the three flags that every protection path checks: the premium flag "prealtime", the
     * user's "realtime_protection" choice and the EULA acceptance key. The third test shows that
     * clearing any one of them blocks scanning.
     */
    private static void allow(boolean premium, boolean protection, boolean eula) {
        PreferenceStore store = PreferenceStore.getInstance(app());
        store.putBoolean("prealtime", premium);
        store.putBoolean("realtime_protection", protection);
        store.putBoolean(app().getString(R.string.eula_key), eula);
    }

    /** Installs a labelled app, updated now (age 0) or long ago. */
    private static void install(String pkg, String apk, String cert, boolean now) throws Exception {
        installApp(pkg, apk, cert);
        // The shadow's own mutable record is edited, so later lookups by the code under test see
        // the new label and update time.
        PackageInfo stored = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg);
        stored.applicationInfo.nonLocalizedLabel = "Label of " + pkg;
        // An update time of 0 makes the app look updated long ago; the observer test shows such an
        // app gets no scan job.
        stored.lastUpdateTime = now ? new Date().getTime() : 0;
    }

    /**
     * The PACKAGE_ADDED broadcast as the system delivers it: to a new instance of each receiver the
     * manifest declares for it (Robolectric's sendBroadcast ignores the receivers' data schemes).
     */
    private static void announce(String pkg) throws Exception {
        // The data URI carries the package name. queryBroadcastReceivers matches the intent
        // against the manifest's declarations, and each match gets a fresh instance made by
        // reflection, so no receiver state carries over between calls.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), intent);
    }

    private static JobScheduler scheduler() {
        return app().getSystemService(JobScheduler.class);
    }

    /**
     * Returns the first pending job run by that service class, or null; tests pass that null to
     * assertNull to show no such job was scheduled.
     */
    private static JobInfo pending(Class<?> service) {
        for (JobInfo job : scheduler().getAllPendingJobs())
            if (job.getService().getClassName().equals(service.getName()))
                return job;
        return null;
    }

    /** The pending scan job of that package. */
    private static JobInfo scanJob(String pkg) {
        // Scan jobs are told apart by their "name" extra; jobs without one give null, which
        // pkg.equals treats as no match, so the observer job is never returned.
        for (JobInfo job : scheduler().getAllPendingJobs())
            if (pkg.equals(job.getExtras().getString("name")))
                return job;
        return null;
    }

    /**
     * Runs the job as JobScheduler does: removes it and starts the job, which tells whether its work
     * is still ongoing; returns the service that runs it.
     */
    private static JobService runJob(JobInfo job, boolean ongoing) throws Exception {
        // Cancelling first mirrors the scheduler dropping a job as it starts it, so a job that
        // reschedules itself leaves only its new entry for pending() to find.
        scheduler().cancel(job.getId());
        // Only the job id and its extras are passed; every other constructor argument is null,
        // false or 0.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        Class<? extends JobService> type = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
        // A new service instance is created through Robolectric's lifecycle before onStartJob, as
        // the system would create it.
        JobService service = Robolectric.buildService(type).create().get();
        // The observer returns false, having done its work in this call; scan jobs return true and
        // finish later, once their scan ends.
        assertEquals(ongoing, service.onStartJob(params));
        return service;
    }

    /**
     * Returns "title: text" of notification id 1, e.g. "The app is safe: Label of
     * com.example.notes"; it waits because the notice is posted after the scan, off the test's
     * call.
     */
    private static String safeNotice() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getNotification(1) != null);
        Notification notice = shadowOf(manager).getNotification(1);
        // Its empty intent can be filled in by no other app.
        assertTrue(shadowOf(notice.contentIntent).isImmutable());
        return notice.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notice.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The result screen the scan opened, in mode 3, showing its one threat. */
    private static ResultActivity resultWith(String threat) {
        // Peeking leaves the intent queued, so nextActivity can still build the screen from it
        // after the mode check.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(3, shadowOf(app()).peekNextStartedActivity().getIntExtra("scan", -1));
        ResultActivity result = nextActivity(ResultActivity.class);
        RecyclerView list = result.findViewById(R.id.listThreatsResult);
        // The list has no window here, so it is measured and laid out by hand to create its rows;
        // without this getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(threat, ((TextView) list.getChildAt(0).findViewById(R.id.txtThreatName)).getText().toString());
        return result;
    }

    @Test
    public void installedCleanAppIsReportedSafeByName() throws Exception {
        allow(true, true, true);
        install("com.example.notes", "clean apk", "plain", true);
        announce("com.example.notes");
        // The announcement only asks for the scan service; startScanService runs it.
        startScanService();
        assertEquals("The app is safe: Label of com.example.notes", safeNotice());
        // A clean app gets a notice but opens no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void installedAppWithSignatureOpensResultWhoseUninstallWorks() throws Exception {
        allow(true, true, true);
        install("com.example.evil", "apk " + FILE_SIGNATURE + " body", "plain", true);
        announce("com.example.evil");
        startScanService();
        RecyclerView list = resultWith("Test.Malware.A").findViewById(R.id.listThreatsResult);
        // Tapping the row opens its action menu; item 0 on an app row starts ACTION_DELETE for
        // that package.
        list.getChildAt(0).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent delete = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.evil", delete.getDataString());
    }

    @Test
    public void nothingIsScannedWithoutProtectionPremiumOrEula() throws Exception {
        install("com.example.evil", "apk " + FILE_SIGNATURE, "plain", true);
        // Each case clears exactly one of premium, protection and EULA, in the order that allow
        // takes them.
        boolean[][] cases = {{true, false, true}, {false, true, true}, {true, true, false}};
        int seq = 1;
        for (boolean[] c : cases) {
            allow(c[0], c[1], c[2]);
            announce("com.example.evil");
            // The receiver path starts no scan service.
            assertNull(shadowOf(app()).getNextStartedService());
            AppUtils.updatePackageSequence(app(), seq);
            // seq advances every round, so each case registers its change under a fresh sequence
            // number for the observer run.
            shadowOf(app().getPackageManager()).addChangedPackage(seq++, "com.example.evil");
            runJob(pending(PackageChangeObserver.class), false);
            // Even with a recent change to read, the blocked observer schedules no scan job.
            assertNull(pending(ScanJobService.class));
        }
    }

    @Test
    public void observerJobScansRecentChangesAndPassesTheSequenceOn() throws Exception {
        allow(true, true, true);
        // Protection starts from sequence 0, so the first observer job carries seqNum 0.
        AppUtils.startProtection(app(), 0);
        assertEquals(0, pending(PackageChangeObserver.class).getExtras().getInt("seqNum", -1));

        // The first run takes the changes so far as its baseline and scans none of them.
        install("com.example.old", "clean apk", "plain", true);
        shadowOf(app().getPackageManager()).addChangedPackage(0, "com.example.old");
        runJob(pending(PackageChangeObserver.class), false);
        assertNull(pending(ScanJobService.class));
        // The rescheduled observer job carries the next sequence number.
        assertEquals(1, pending(PackageChangeObserver.class).getExtras().getInt("seqNum"));

        // Later changes: each recent install is scanned by a job of its own, one last updated long
        // ago is not; a scan job ends once its scan has.
        install("com.example.evil", "clean apk", CERT_MALWARE, true);
        install("com.example.stale", "clean apk", "plain", false);
        install("com.example.notes", "clean apk", "plain", true);
        shadowOf(app().getPackageManager()).addChangedPackage(1, "com.example.evil");
        shadowOf(app().getPackageManager()).addChangedPackage(1, "com.example.stale");
        shadowOf(app().getPackageManager()).addChangedPackage(1, "com.example.notes");
        // One observer run handles all three changes registered under 1, and schedules one job for
        // each recent app.
        runJob(pending(PackageChangeObserver.class), false);
        assertEquals(2, pending(PackageChangeObserver.class).getExtras().getInt("seqNum"));
        assertNull(scanJob("com.example.stale"));
        // The scan job of the certificate-flagged app reports ongoing, opens the result screen,
        // and finishes its job only after the scan ends, which the waitFor checks.
        JobService scan = runJob(scanJob("com.example.evil"), true);
        resultWith("Test.Trojan.Cert");
        waitFor(() -> shadowOf(scan).getIsJobFinished());
        runJob(scanJob("com.example.notes"), true);
        assertEquals("The app is safe: Label of com.example.notes", safeNotice());
        // Both scan jobs were removed as they ran and neither came back.
        assertNull(pending(ScanJobService.class));

        install("com.example.mail", "clean apk", "plain", true);
        shadowOf(app().getPackageManager()).addChangedPackage(2, "com.example.mail");
        runJob(pending(PackageChangeObserver.class), false);
        assertEquals(3, pending(PackageChangeObserver.class).getExtras().getInt("seqNum"));
        // The next run again schedules a scan job for the new change and moves the sequence on to
        // 3.
        assertEquals("com.example.mail", pending(ScanJobService.class).getExtras().getString("name"));
    }
}

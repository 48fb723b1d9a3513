/*
 * Tests on-demand scans end to end. A home-screen button starts the scan service and the scan
 * screen; the scan screen hands over to the result screen, whose row menus and delete-all button
 * act on the threats found. Apps from AppTestSupport hold FILE_SIGNATURE in their content or are
 * signed with CERT_MALWARE, and files are written to the emulated external storage. startScan sets
 * the service and scan fields and result reads them, so result must follow startScan in the same
 * test. One test makes the engine wait on a named pipe so it can abort a scan midway and check the
 * counts kept.
 */
package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenremex.security.service.ScanService;
import com.watchdog.security.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * Controller of the running scan service, set by startScan and destroyed by result when the
     * app stops the service.
     */
    private ServiceController<ScanService> service;
    /**
     * The scan screen of the current scan, set by startScan; result checks it has finished.
     */
    private ScanActivity scan;

    private void startScan(int view) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app()).clearStartedServices(); // Robolectric records the binds too
        click(main, view);
        service = startScanService();
        scan = nextActivity(ScanActivity.class);
    }

    /** Waits for the scan screen to hand over, stops the service as asked, opens the result screen. */
    private ActivityController<ResultActivity> result() {
        // The handover may be started off the test thread, so the test waits for it before
        // checking that the scan screen has finished.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertTrue(scan.isFinishing());
        // The service is destroyed only if the app asked to stop it; otherwise it stays as it was.
        if (shadowOf(app()).getNextStoppedService() != null)
            service.destroy();
        return openNext();
    }

    private ActivityController<ResultActivity> scanFromHome(int view) {
        startScan(view);
        return result();
    }

    private ActivityController<ResultActivity> openNext() {
        // Builds the result screen from the intent the app started, so it gets exactly the extras
        // the app passed.
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    private int rows(ResultActivity result) {
        return ((RecyclerView) result.findViewById(R.id.listThreatsResult)).getAdapter().getItemCount();
    }

    /** The row that shows the path or package, on a screen tall enough for every row. */
    private View row(ResultActivity result, String shown) {
        RecyclerView list = result.findViewById(R.id.listThreatsResult);
        // A height of 10000 makes the list bind a child for every row; a shorter layout would
        // leave later rows unbound, and this search would miss them.
        list.layout(0, 0, list.getWidth(), 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView path = list.getChildAt(i).findViewById(R.id.txtThreatPath);
            if (path.getText().toString().equals(shown))
                return list.getChildAt(i);
        }
        throw new AssertionError(shown + " is not listed");
    }

    /** Taps the row and picks the action from its menu. */
    private void act(ResultActivity result, String shown, int action) {
        row(result, shown).performClick();
        // As the tests use the menu, item 0 removes (deletes a file or uninstalls an app), 1
        // whitelists and 2 reports by mail.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Test
    public void fastScanShowsOkayWhenCleanAndListsTheAppsThatHoldASignature() throws Exception {
        installApp("com.example.good", "clean apk", "plain");
        ResultActivity clean = scanFromHome(R.id.lytBtnFastScan).get();
        assertEquals("0", text(clean, R.id.txtValThreatsFoundResultOkay));
        // A clean fast scan with one app counts 2 files; below, two more apps raise it to 4, one
        // more for each app.
        assertEquals("2", text(clean, R.id.txtValFilesScannedResultOkay));

        installApp("com.example.bad", "apk " + FILE_SIGNATURE + " body", "plain");
        installApp("com.example.cert", "clean apk", CERT_MALWARE);
        ResultActivity result = scanFromHome(R.id.lytBtnFastScan).get();
        // One row comes from the file signature in com.example.bad, the other from the certificate
        // of com.example.cert.
        assertEquals(2, rows(result));
        assertEquals("4", text(result, R.id.txtValFilesScannedResultAlarm));
    }

    @Test
    public void fullScanReadsTheStorageAndTheLastScanTypeRepeatsIt() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        writeFile(new File(storage, "docs/notes.txt"), "clean");
        ActivityController<ResultActivity> clean = scanFromHome(R.id.lytBtnFullScan);
        assertEquals("0", text(clean.get(), R.id.txtValThreatsFoundResultOkay));
        // the app, the file and the storage root's marker file
        assertEquals("3", text(clean.get(), R.id.txtValFilesScannedResultOkay));
        // The first result screen is paused before a second scan starts from a new home screen.
        clean.pause();

        File bad = writeFile(new File(storage, "Download/bad.bin"), "x " + FILE_SIGNATURE);
        // The last-scan-type view repeats the previous kind of scan, a full one, which now finds
        // the new file.
        ResultActivity again = scanFromHome(R.id.txtLastScanType).get();
        assertEquals(app().getString(R.string.full_scan), text(again, R.id.txtValScanTypeResultAlarm));
        assertEquals(1, rows(again));
        // row throws if the bad file's canonical path is not listed.
        row(again, bad.getCanonicalPath());
    }

    /**
     * Starts a fast scan that the engine holds while reading the pipe (an app's APK), stops it by
     * the given action, then lets the engine finish the pipe once the abort waits for the worker.
     */
    private void abortHeldScan(File pipe, Consumer<ScanActivity> abort) throws Exception {
        startScan(R.id.lytBtnFastScan);
        ScanService.ScanBinder binder = binder(service);
        // Opening a named pipe for writing blocks until a reader opens it, so this returns only
        // once the engine has begun reading com.example.b's APK.
        FileOutputStream writer = new FileOutputStream(pipe); // opens once the engine reads the pipe
        idle(300);
        // While the engine waits on the second app, the screen shows these counters.
        assertEquals("2 / 4", text(scan, R.id.txtValFilesScannedScan));
        assertEquals("1", text(scan, R.id.txtValThreatsFoundScan));
        assertEquals("com.example.a", text(scan, R.id.txtPackageInfoScan));
        Thread test = Thread.currentThread();
        // The closer spins until the test thread is in a timed wait, which the abort reaches while
        // waiting for the worker, and only then closes the pipe so the engine's read ends.
        Thread closer = new Thread(() -> {
            while (test.getState() != Thread.State.TIMED_WAITING)
                Thread.yield();
            IOUtils.closeQuietly(writer);
        });
        // As a daemon, a closer that never sees a timed wait does not keep the JVM running.
        closer.setDaemon(true);
        closer.start();
        abort.accept(scan);
        // After the abort the binder reports state 3 and 3 of 4 files: the piped APK was finished
        // and counted, the last app was never read.
        assertEquals(3, binder.getScanState());
        assertEquals(3, binder.getFilesScanned());
        assertEquals(4, binder.getTotalFiles());
    }

    @Test
    public void abortStopsTheScanAndTheResultShowsWhatWasCounted() throws Exception {
        installApp("com.example.a", "apk " + FILE_SIGNATURE, "plain");
        // com.example.b's APK is replaced by a named pipe; the host must provide mkfifo, and its
        // exit code 0 is checked.
        File pipe = new File(installApp("com.example.b", "", "plain").sourceDir);
        installApp("com.example.c", "apk " + FILE_SIGNATURE, "plain");
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        abortHeldScan(pipe, scan -> click(scan, R.id.lytBtnAbortScan));
        ResultActivity result = result().get();
        // The result keeps the counts reached before the abort: 3 files and the 1 threat in
        // com.example.a, since com.example.c was never read.
        assertEquals("3", text(result, R.id.txtValFilesScannedResultAlarm));
        assertEquals("1", text(result, R.id.txtValThreatsFoundResultAlarm));

        // A second abort, by the back key, opens the pipe again, which again blocks until the
        // engine reads it.
        abortHeldScan(pipe, scan -> {
            scan.onBackPressed();
            assertTrue(scan.isFinishing());
        });
    }

    @Test
    public void resultScreenDeletesUninstallsWhitelistsAndReports() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File one = writeFile(new File(storage, "one.bin"), FILE_SIGNATURE);
        File two = writeFile(new File(storage, "two.bin"), FILE_SIGNATURE);
        File gone = writeFile(new File(storage, "gone.bin"), FILE_SIGNATURE);
        installApp("com.example.bad", "apk " + FILE_SIGNATURE, "plain");
        installApp("com.example.cert", "clean apk", CERT_MALWARE);
        ResultActivity result = scanFromHome(R.id.lytBtnFullScan).get();
        // Five rows: the three signature files and the two flagged apps.
        assertEquals(5, rows(result));

        // Action 0 on a file row deletes the file.
        act(result, one.getCanonicalPath(), 0);
        assertFalse(one.exists());
        // A delete that fails asks for the card's folder; after each cancelled pick the next delete
        // asks again.
        gone.delete();
        for (int i = 0; i < 2; i++) {
            act(result, gone.getCanonicalPath(), 0);
            Intent picker = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            // Cancelling the folder pick leaves the delete undone, so the next round asks again.
            shadowOf(result).receiveResult(picker, Activity.RESULT_CANCELED, null);
        }
        // On an app row, action 0 starts an uninstall instead of deleting a file.
        act(result, "com.example.bad", 0);
        Intent uninstall = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
        act(result, "com.example.cert", 1);
        act(result, "com.example.bad", 2);
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The list changes after posted work, which idle(600) runs; two rows are left.
        idle(600);
        assertEquals(2, rows(result));

        click(result, R.id.lytBtnDeleteAllResult);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation's positive button runs the delete of everything listed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(600);
        assertFalse(two.exists());
        assertEquals(Intent.ACTION_DELETE, shadowOf(app()).getNextStartedActivity().getAction());
        // The file is gone and an uninstall has started, leaving one row.
        assertEquals(1, rows(result));

        // the whitelisted app is skipped by a later scan
        assertEquals(1, rows(scanFromHome(R.id.lytBtnFastScan).get()));
    }

    @Test
    public void homeShowsTheThreatsLeftAndOpensTheLastResult() throws Exception {
        installApp("com.example.bad", "apk " + FILE_SIGNATURE, "plain");
        // Pausing the result screen lets a new home screen take over while the last result stays
        // stored.
        scanFromHome(R.id.lytBtnFastScan).pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View panel = main.findViewById(R.id.lytThreatInfoMain);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The threat count shows the one threat left, formatted into threat_count.
        assertEquals(main.getString(R.string.threat_count, "1"), text(main, R.id.txtThreatInfoMain));
        assertEquals(main.getString(R.string.device_status_alarm), text(main, R.id.txtDeviceStatus));

        panel.performClick();
        ActivityController<ResultActivity> last = openNext();
        assertEquals(1, rows(last.get()));
        // The package is removed before the uninstall action, so when the result screen checks
        // after its delay the threat is gone and the screen closes.
        shadowOf(app().getPackageManager()).deletePackage("com.example.bad");
        act(last.get(), "com.example.bad", 0);
        idle(600);
        assertTrue(last.get().isFinishing());
        last.pause();
        // Once the other screens' pending work has run, nothing is left to check on the closed one.
        idle(5000);
        // A next scheduled time of Duration.ZERO means the main looper has no task queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no threats left, the home panel is hidden and the status is back to ok.
        assertEquals(View.GONE, main.findViewById(R.id.lytThreatInfoMain).getVisibility());
        assertEquals(main.getString(R.string.device_status_ok), text(main, R.id.txtDeviceStatus));
    }
}

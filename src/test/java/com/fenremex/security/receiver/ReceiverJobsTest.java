/*
 * Checks the work done by broadcast receivers. The daily alarm of AlarmReceiver logs a state event
 * to analytics and updates the engine's database from a local UpdateServer only when the settings
 * allow it. A boot broadcast schedules the alarm again, posts notification 2, schedules the
 * PackageChangeObserver job only when realtime_protection is on, and checks the licence against a
 * local LicenseServer once the last check is over a day old. Events are read back from the log,
 * where the FirebaseAnalytics stub writes them under its tag; prefs and alarms are shared by both
 * tests.
 */
package com.fenremex.security.receiver;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.fenremex.security.core.AvEngine;
import com.fenremex.security.service.PackageChangeObserver;
import com.fenremex.security.util.PreferenceStore;

import java.io.File;

import localserver.LicenseServer;
import localserver.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {

    private static final long DAY = 86400000L;

    private final PreferenceStore prefs = PreferenceStore.getInstance(app());
    private final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

    // The analytics events logged so far (the analytics stand-in writes them to the log).
    private String events() {
        StringBuilder all = new StringBuilder();
        // The log keeps every event since the test began, so a contains check also matches events
        // from earlier alarms.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            all.append(item.msg).append('\n');
        return all.toString();
    }

    private void fireDailyAlarm() {
        // The alarm is scheduled first so that there is a next scheduled alarm to fire.
        new AlarmReceiver().scheduleAlarm(app());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle(100);
    }

    @Test
    public void dailyAlarmLogsTheStateAndUpdatesTheDatabaseWhenAllowed() throws Exception {
        UpdateServer server = UpdateServer.start(new File("src/test/resources/db/zms-new.db"));
        try {
            int db = AvEngine.getInstance(app()).getDatabaseVersion();
            fireDailyAlarm();
            // With no settings stored, the state is NeedToBeScanned and mu is false.
            assertTrue(events(), events().contains("label=s=NeedToBeScanned&db=" + db + "&t=Free&mu=false&"));

            prefs.putLong("scan_time", System.currentTimeMillis() - 3600000L);
            prefs.putLong("threats_left", 2);
            // Installing 3 days and one hour ago gives ud=3 in whole days; the scan an hour ago
            // with 2 threats left gives the Malicious state.
            prefs.putLong("install_date", System.currentTimeMillis() - 3 * DAY - 3600000L);
            prefs.putBoolean("mobile_updates", true);
            prefs.putBoolean("pautoupdate", true);
            fireDailyAlarm();
            assertTrue(events(), events().contains("label=s=Malicious&db=" + db
                    + "&t=Free&mu=true&pua=false&sys=false&rt=false&ak=false&ud=3"));
            // The database update runs after the alarm, so this waits for its DB event; the new
            // database sets the engine's version to 2.
            waitFor(() -> events().contains("&old=" + db + "&new="));
            assertEquals(2, AvEngine.getInstance(app()).getDatabaseVersion());
            assertEquals(events(), 1, events().split("category=DB").length - 1); // none from the first alarm
        } finally {
            server.stop();
        }
    }

    private void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(300);
    }

    @Test
    public void bootReschedulesNotifiesRestartsProtectionAndRechecksTheLicence() throws Exception {
        LicenseServer server = LicenseServer.start();
        try {
            JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // prealtime is on but realtime_protection is not set, so the first boot schedules no
            // job, and the check an hour ago is too recent to repeat.
            prefs.putBoolean("prealtime", true);
            prefs.putBoolean("eula_accepted", true);
            prefs.putString("license", "TESTKEY");
            long lastCheck = System.currentTimeMillis() - 3600000L;
            prefs.putLong("last_license_check", lastCheck);
            boot();
            assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(nm).getNotification(2));
            assertTrue(jobs.getAllPendingJobs().isEmpty()); // protection is off
            assertEquals(lastCheck, prefs.getLong("last_license_check", 0)); // checked within the day

            prefs.putBoolean("realtime_protection", true);
            // A check two days old is due, and the local server refuses TESTKEY, which clears
            // prealtime and the licence.
            prefs.putLong("last_license_check", System.currentTimeMillis() - 2 * DAY);
            boot();
            assertEquals(PackageChangeObserver.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
            assertTrue(prefs.getLong("last_license_check", 0) > lastCheck);
            // refused: licence and premium flags dropped
            waitFor(() -> !prefs.getBoolean("prealtime", true));
            assertEquals("", prefs.getString("license", null));
        } finally {
            server.stop();
        }
    }
}

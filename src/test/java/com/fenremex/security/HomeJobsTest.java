/*
 * Robolectric tests of MainActivity's home screen. They cover first-run state (a stored cuid,
 * install_date, the daily alarm, the notification and its close button), the status texts derived
 * from scan_time and threats_left, and the top-bar menu's slide and its buttons. Each test seeds
 * PreferenceStore, builds a fresh MainActivity through Robolectric, and reads or clicks views
 * through AppTestSupport.
 */
package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.util.PreferenceStore;
import com.watchdog.security.R;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Keyed on the test application's context, so this is the same store the activity reads and
     * writes.
     */
    private final PreferenceStore prefs = PreferenceStore.getInstance(app());

    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String nextStarted() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunStoresIdsPostsTheNotificationSchedulesTheAlarmAndWarns() throws Exception {
        SplashActivity.databaseUpToDate = false; // the splash's update did not succeed
        long before = System.currentTimeMillis();
        MainActivity main = home();
        // waitFor keeps advancing the looper until cuid has been stored, and up to about 10 s of
        // real time.
        waitFor(() -> !prefs.getString("cuid", "").isEmpty());
        // An install_date at or after the time taken before the build shows it was written during
        // this run.
        assertTrue(prefs.getLong("install_date", 0) >= before);
        assertEquals("Your device needs a scan", text(main, R.id.txtDeviceStatus));
        assertEquals("Never scanned", text(main, R.id.txtLastScanInfo));
        assertEquals("Never updated", text(main, R.id.txtLastUpdateInfo));

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm must repeat once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().interval);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2));
        // The close button's broadcast, as the system sends it on a tap
        PendingIntent.getBroadcast(app(), 0, new Intent(app(), NotificationUi.closeButtonListener.class),
                PendingIntent.FLAG_NO_CREATE).send();
        // Gives the broadcast receiver time on the looper to cancel the notification.
        idle(100);
        assertNull(shadowOf(nm).getNotification(2));
    }

    private MainActivity homeAfterScan(long secondsAgo, long threatsLeft) {
        // Places the last scan secondsAgo seconds in the past and sets the threats still left,
        // before the home screen is built.
        prefs.putLong("scan_time", System.currentTimeMillis() - secondsAgo * 1000);
        prefs.putLong("threats_left", threatsLeft);
        return home();
    }

    @Test
    public void statusFollowsTheLastScanAndTheThreatsLeft() {
        // Passed as secondsAgo below, so the value is used as seconds. The cases at expiration -
        // 60 and expiration + 60 fall one minute on each side of the limit.
        int expiration = app().getResources().getInteger(R.integer.scan_result_expiration);
        MainActivity main = homeAfterScan(3600, 0);
        assertEquals("Your device is protected", text(main, R.id.txtDeviceStatus));
        assertEquals("Today", text(main, R.id.txtLastScanInfo));
        assertEquals(View.GONE, main.findViewById(R.id.lytThreatInfoMain).getVisibility());

        main = homeAfterScan(30 * 3600, 0);
        assertEquals("Yesterday", text(main, R.id.txtLastScanInfo));
        main = homeAfterScan(expiration - 60, 0);
        assertEquals("Your device is protected", text(main, R.id.txtDeviceStatus));
        // A scan older than yesterday but not yet expired shows its short date, formatted as
        // AppUtils.formatDate without time.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(prefs.getLong("scan_time", 0))),
                text(main, R.id.txtLastScanInfo));
        main = homeAfterScan(expiration + 60, 0);
        assertEquals("Your device needs a scan", text(main, R.id.txtDeviceStatus));

        // With threats left, the threats status wins even over an expired scan.
        main = homeAfterScan(expiration + 60, 1);
        assertEquals("Threats were found on your device", text(main, R.id.txtDeviceStatus));
        assertEquals("1 threat left, tap to see it", text(main, R.id.txtThreatInfoMain));
        main = homeAfterScan(3600, 2);
        // The text switches to the plural at 2, while 1 gives the singular form above.
        assertEquals("2 threats left, tap to see them", text(main, R.id.txtThreatInfoMain));
        click(main, R.id.lytThreatInfoMain);
        assertEquals(ResultActivity.class.getName(), nextStarted());
    }

    private int barTop(MainActivity main) {
        return ((LinearLayout.LayoutParams) main.findViewById(R.id.lytSlidingBar).getLayoutParams()).topMargin;
    }

    @Test
    public void topBarMenuSlidesOpenAndShutAndOpensItsScreens() {
        MainActivity main = home();
        idle(3000); // the menu's slide on start, down and up again
        int shut = barTop(main);
        click(main, R.id.imgTopBar);
        idle(1000);
        // Opening moves the bar's top margin down by 48 dp in pixels, rounded as dpToPx rounds; at
        // density 2.0 that is 96 px.
        assertEquals(shut + Math.round(48 * main.getResources().getDisplayMetrics().density), barTop(main));
        click(main, R.id.lytBtnWhiteList);
        assertEquals(WhiteListActivity.class.getName(), nextStarted());
        click(main, R.id.lytBtnSettings);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
        // a tap beside the menu shuts it
        ((View) main.findViewById(R.id.lytBtnFastScan).getParent()).performClick();
        idle(1000);
        // After the tap beside the menu and a second of looper time, the bar is back at its shut
        // margin.
        assertEquals(shut, barTop(main));
    }
}

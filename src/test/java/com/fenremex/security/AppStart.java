/*
 * Starts local update and licence servers, resolves the manifest's launcher activity, and builds
 * it with the launch intent. It then drives the main looper until that activity starts another,
 * builds the next activity the same way, and prints its status texts. The servers must be running
 * before the splash is built, and the waiting loop gives background threads real time while moving
 * the looper's clock ahead.
 */
package com.fenremex.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.watchdog.security.R;

import java.io.File;
import java.util.List;

import localserver.LicenseServer;
import localserver.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, run under Robolectric as its host: the launcher activity of the manifest opens,
 * the splash finishes, and the home screen's state is printed. Run it with the README's start
 * command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The update server is given the assets' zms.db file. Both servers start before any
        // activity is built, so they are already running when the splash starts.
        UpdateServer.start(new File("src/main/assets/zms.db"));
        LicenseServer.start();
        Application app = RuntimeEnvironment.getApplication();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // found.get(0) throws if the manifest declares no launcher activity. With several launcher
        // activities, the first one resolved is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Naming the component makes the intent carry the explicit activity, as the system's start
        // intent does.
        launcher.setClassName(app, found.get(0).activityInfo.name);
        Class<? extends Activity> splashClass =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup runs the activity through create, start, post-create, resume and visible.
        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();

        Intent next = null;
        // Each round sleeps 50 ms of real time for background threads and advances the main
        // looper's clock by 500 ms. Over 200 rounds the splash gets up to 100 s of looper time and
        // about 10 s of real time to start its successor.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            next = shadowOf(app).getNextStartedActivity();
        }
        // If nothing was started, next is still null and this line throws NullPointerException.
        Class<? extends Activity> mainClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
        // Runs the tasks the new activity posted, so its texts are filled in before they are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("splash finished: " + splash.isFinishing());
        System.out.println("screen: " + main.getClass().getSimpleName());
        System.out.println("status: " + text(main, R.id.txtDeviceStatus));
        System.out.println("last scan: " + text(main, R.id.txtLastScanInfo) + " (" + text(main, R.id.txtLastScanType) + ")");
        System.out.println("last update: " + text(main, R.id.txtLastUpdateInfo));
        System.out.println("update: " + text(main, R.id.txtUpdateToolTipMain));
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView; any other view type throws ClassCastException here.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

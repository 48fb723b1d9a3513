/*
 * Tests database updates against a local UpdateServer that serves a chosen database file. Tapping
 * the main screen's tool tip starts an update that shows progress and then a result text; on
 * success the newer database replaces the loaded one, so a new signature is detected. The splash
 * screen updates on Wi-Fi, and on mobile data only when allowed. Each test starts from a fresh
 * engine and the shipped database, version 1; tearDown stops the server and resets the engine
 * again.
 */
package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.fenremex.security.core.AvEngine;
import com.fenremex.security.util.PreferenceStore;
import com.watchdog.security.R;

import java.io.File;
import java.lang.reflect.Field;

import localserver.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The database served as an update; the assertions show it loads as version 2 and detects
     * NEW_FILE_SIGNATURE.
     */
    private static final File NEW_DB = new File("src/test/resources/db/zms-new.db");
    /**
     * The shipped database; served back, it is not newer than the one installed.
     */
    private static final File SHIPPED_DB = new File("src/main/assets/zms.db");

    private UpdateServer server;

    /**
     * The engine as on a fresh install: the singleton and its database file are dropped, so the
     * next AvEngine.getInstance copies the shipped database and loads it into the native engine.
     */
    private static void freshEngine() throws Exception {
        new File(app().getFilesDir(), "zms.db").delete();
        // The private static "instance" field is cleared by reflection, so renaming it in AvEngine
        // breaks these tests.
        Field instance = AvEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshEngine();
        // This static flag outlives a test in the same JVM, so it is cleared to make the splash
        // try to update again.
        SplashActivity.databaseUpToDate = false;
    }

    @After
    public void tearDown() throws Exception {
        if (server != null)
            server.stop();
        freshEngine();
    }

    private static int dbVersion() throws Exception {
        return AvEngine.getInstance(app()).getDatabaseVersion();
    }

    private static String threatIn(String content) throws Exception {
        File file = writeFile(new File(app().getCacheDir(), "sample.bin"), content);
        // scanJson returns JSON whose "threat_name" is "Clean" when nothing matches.
        return new JSONObject(AvEngine.getInstance(app()).scanJson(file.getPath())).getString("threat_name");
    }

    private static MainActivity tapUpdate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.txtUpdateToolTipMain);
        return main;
    }

    private static void waitForResult(MainActivity main) {
        // The tool tip's idle text; the wait ends once it changes to the outcome.
        String before = main.getString(R.string.update_tool_tip);
        waitFor(() -> !text(main, R.id.txtUpdateToolTipMain).equals(before));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtUpdateToolTipMain).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progUpdateMain).getVisibility());
    }

    @Test
    public void toolTipInstallsANewerDatabase() throws Exception {
        server = UpdateServer.start(NEW_DB);
        assertEquals(1, dbVersion());
        assertEquals("Clean", threatIn("x " + NEW_FILE_SIGNATURE));

        MainActivity main = tapUpdate();
        // The first message the task posts is its progress; run only that one.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Waits up to about 4 seconds (400 × 10 ms) for the task to post, then runs just that
        // first message, so the progress state is seen before later messages replace it.
        for (int i = 0; i < 400 && looper.isIdle(); i++)
            Thread.sleep(10);
        looper.runOneTask();
        assertEquals(View.VISIBLE, main.findViewById(R.id.progUpdateMain).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txtUpdateToolTipMain).getVisibility());

        waitForResult(main);
        assertEquals(main.getString(R.string.up_to_date), text(main, R.id.txtUpdateToolTipMain));
        // A successful update records today as the last update.
        assertEquals(main.getString(R.string.today), text(main, R.id.txtLastUpdateInfo));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The about screen now reports version 2.
        assertEquals(about.getString(R.string.dbversion) + "2", text(about, R.id.textViewDB));
        assertEquals("Test.Malware.B", threatIn("x " + NEW_FILE_SIGNATURE));
    }

    @Test
    public void toolTipReplacesNothingWithoutANewerDatabase() throws Exception {
        server = UpdateServer.start(SHIPPED_DB);
        MainActivity main = tapUpdate();
        waitForResult(main);
        assertEquals(main.getString(R.string.up_to_date), text(main, R.id.txtUpdateToolTipMain));
        // No "new.db" is left behind when the served database is not newer.
        assertFalse(new File(app().getFilesDir(), "new.db").exists());
        assertEquals(1, dbVersion());
    }

    @Test
    public void toolTipTellsAFailedUpdateWhenTheServerIsUnreachable() throws Exception {
        // The server is stopped before the tap, so the update finds nothing listening and fails.
        UpdateServer.start(NEW_DB).stop();
        MainActivity main = tapUpdate();
        waitForResult(main);
        assertEquals(main.getString(R.string.update_failed), text(main, R.id.txtUpdateToolTipMain));
        assertEquals(1, dbVersion());
        assertEquals("Clean", threatIn("x " + NEW_FILE_SIGNATURE));
    }

    private static int splashUpdate(boolean wifi, boolean mobileUpdates) throws Exception {
        // Each call resets the engine, so the version returned reflects this splash run alone.
        freshEngine();
        // Wi-Fi is connected or not as asked, while mobile data is always connected, so
        // "mobile_updates" decides the case where Wi-Fi is off.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        PreferenceStore.getInstance(app()).putBoolean("mobile_updates", mobileUpdates);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts its next screen once its update step ends, so this wait marks that
        // end.
        waitFor(() -> shadowOf(app()).getNextStartedActivity() != null);
        // The update layout is visible exactly when version 2 was loaded.
        assertEquals(dbVersion() == 2, splash.findViewById(R.id.lytUpdateSplash).getVisibility() == View.VISIBLE);
        return dbVersion();
    }

    @Test
    public void splashUpdatesOnWifiAndOnMobileDataOnlyWhenAllowed() throws Exception {
        server = UpdateServer.start(NEW_DB);
        // No Wi-Fi and mobile updates off: no update; mobile updates on, or Wi-Fi on, each bring
        // version 2.
        assertEquals(1, splashUpdate(false, false));
        assertEquals(2, splashUpdate(false, true));
        assertEquals(2, splashUpdate(true, false));
    }
}

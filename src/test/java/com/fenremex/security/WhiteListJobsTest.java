/*
 * Drives the app's whitelist from end to end under Robolectric: entries are added from the scan
 * result screen's threat menu or stored directly, then shown, removed and read back on the
 * whitelist screen. restartApp clears WhiteList's static singleton, so the next getInstance starts
 * from what was saved, which is how each test checks that a change outlives a restart. fastScan
 * runs a fast scan from the home screen through ScanActivity to ResultActivity, and threatAction
 * taps a threat row and picks an item of the dialog it opens. rows and shown read views built by
 * the list's adapter, so they follow the adapter's current data.
 */
package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenremex.security.core.WhiteList;
import com.watchdog.security.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WhiteListJobsTest {

    /** A new process starts without the in-memory whitelist: only what was stored is left. */
    private static void restartApp() throws Exception {
        // This depends on WhiteList keeping its singleton in a static field named "instance"; if
        // that field is renamed, getDeclaredField throws NoSuchFieldException and every test that
        // restarts fails.
        Field instance = WhiteList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Loading first makes each call add to what earlier calls saved instead of replacing it, and
     * save writes the whole list back.
     */
    private static void store(String... paths) {
        WhiteList list = WhiteList.getInstance(app());
        list.load();
        for (String path : paths)
            list.add(path);
        list.save();
    }

    private static ResultActivity fastScan() {
        // Robolectric records the scan screen's bind of an earlier scan as a started service.
        shadowOf(app()).clearStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.lytBtnFastScan);
        startScanService();
        nextActivity(ScanActivity.class);
        // Waits until the scan screen has started another activity, and only then takes that
        // activity as the result screen.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextActivity(ResultActivity.class);
    }

    /** Picks an action from the result screen's menu of a threat row. */
    private static void threatAction(ResultActivity result, int row, int action) {
        RecyclerView threats = result.findViewById(R.id.listThreatsResult);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must be on screen; action 1 is the item that whitelists the threat, as the first test
        // shows.
        threats.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** Top bar menu > whitelist, as from the home screen. */
    private static ActivityController<WhiteListActivity> openWhiteList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.lytBtnWhiteList);
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started afterwards.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(WhiteListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WhiteListActivity.class, intent).setup();
    }

    private static List<View> rows(WhiteListActivity screen) {
        ListView list = screen.findViewById(R.id.listWhiteFiles);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static List<String> shown(WhiteListActivity screen) {
        List<String> paths = new ArrayList<>();
        for (View row : rows(screen))
            paths.add(((TextView) row.findViewById(R.id.txtWhiteListPath)).getText().toString());
        return paths;
    }

    @Test
    public void whitelistedOnResultScreenIsListedAfterRestart() throws Exception {
        ActivityController<WhiteListActivity> empty = openWhiteList();
        assertEquals(View.VISIBLE, empty.get().findViewById(R.id.listEmptyMsg).getVisibility());
        empty.pause().stop().destroy();

        // Content holding FILE_SIGNATURE makes the engine report the app as a threat, and the
        // whitelist stores its sourceDir path.
        String apk = installApp("com.example.bad", "apk " + FILE_SIGNATURE, "plain").sourceDir;
        // The installed app is the only threat, so it is row 0 of the result list.
        threatAction(fastScan(), 0, 1);
        restartApp();
        WhiteListActivity screen = openWhiteList().get();
        assertEquals(Arrays.asList(apk), shown(screen));
        assertEquals("com.example.bad", ((TextView) rows(screen).get(0).findViewById(R.id.txtWhiteListPackage)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.listEmptyMsg).getVisibility());
    }

    @Test
    public void resultScreenAddsNothingOnceTheLimitIsReached() throws Exception {
        // store is called limit - 1 times, so with a limit of 10 there are 9 entries and exactly
        // one slot is left for the result screen.
        int limit = app().getResources().getInteger(R.integer.whitelist_limit);
        for (int i = 1; i < limit; i++)
            store("/sdcard/white" + i);
        installApp("com.example.bad1", "apk " + FILE_SIGNATURE, "plain");
        installApp("com.example.bad2", "apk " + FILE_SIGNATURE, "plain");
        ResultActivity result = fastScan();
        threatAction(result, 0, 1);
        // The first threat takes the last free slot without a toast, and the second is refused
        // with the whitelist_full toast.
        assertNull(ShadowToast.getLatestToast());
        threatAction(result, 1, 1);
        assertEquals(app().getString(R.string.whitelist_full), ShadowToast.getTextOfLatestToast());
        restartApp();
        WhiteList stored = WhiteList.getInstance(app());
        stored.load();
        // Only the first threat was added, so exactly limit entries are stored.
        assertEquals(limit, stored.size());
    }

    @Test
    public void tappingAnEntryAsksBeforeRemovingIt() {
        store("/sdcard/a.apk", "/sdcard/b.apk");
        WhiteListActivity screen = openWhiteList().get();
        ListView list = screen.findViewById(R.id.listWhiteFiles);
        String first = shown(screen).get(0);

        shadowOf(list).performItemClick(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains(first));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The negative button keeps both entries; the positive button below removes the tapped
        // one.
        assertEquals(2, shown(screen).size());

        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, shown(screen).size());
        assertFalse(shown(screen).contains(first));
    }

    @Test
    public void deleteSelectedRemovesJustTheTickedEntriesForGood() throws Exception {
        String a = installApp("com.example.a", "apk " + FILE_SIGNATURE, "plain").sourceDir;
        String b = installApp("com.example.b", "apk " + FILE_SIGNATURE, "plain").sourceDir;
        String other = "/sdcard/other.apk";
        // a and b are installed as threats while other is only a path; all three are whitelisted
        // before the scan.
        store(a, b, other);
        // Whitelisted paths are skipped by the scan.
        assertEquals("0", text(fastScan(), R.id.txtValThreatsFoundResultOkay));

        ActivityController<WhiteListActivity> open = openWhiteList();
        for (View row : rows(open.get())) {
            String path = ((TextView) row.findViewById(R.id.txtWhiteListPath)).getText().toString();
            // This ticks a and other and leaves b unticked, so deleting the selection should leave
            // only b.
            if (!path.equals(b))
                row.findViewById(R.id.chkWhiteListSelected).performClick();
        }
        click(open.get(), R.id.lytBtnDeleteSelectedWhiteList);
        assertEquals(Arrays.asList(b), shown(open.get()));
        open.pause().stop().destroy();

        restartApp();
        ActivityController<WhiteListActivity> reopened = openWhiteList();
        assertEquals(Arrays.asList(b), shown(reopened.get()));
        reopened.pause().stop().destroy();
        RecyclerView threats = fastScan().findViewById(R.id.listThreatsResult);
        // The one threat found is a, which is no longer whitelisted, while b is still skipped.
        assertEquals(1, threats.getAdapter().getItemCount());
    }
}

/*
 * Covers licences and premium content: activation on LicenseActivity against a local
 * LicenseServer, the recheck of a stored licence when the home screen starts, PremiumActivity's
 * pages, dots and buy button, the install referrer broadcast, and
 * LicenseActivity.initLicenseState. PREMIUM_FLAGS are the preferences a licence turns on, and
 * anyPremiumFlag reports whether any of them is set. A test that needs the server starts it into
 * the server field, and tearDown stops it even when an assertion fails.
 */
package zms;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenremex.security.MainActivity;
import com.fenremex.security.util.PreferenceStore;
import com.watchdog.security.R;

import localserver.LicenseServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {
    private static final String[] PREMIUM_FLAGS = {"prealtime", "pantikeylogger", "pautoupdate"};

    private LicenseServer server;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    private static PreferenceStore prefs() {
        return PreferenceStore.getInstance(app());
    }

    private static void setPremiumFlags() {
        for (String flag : PREMIUM_FLAGS)
            prefs().putBoolean(flag, true);
    }

    private static boolean anyPremiumFlag() {
        for (String flag : PREMIUM_FLAGS)
            if (prefs().getBoolean(flag, false))
                return true;
        return false;
    }

    /**
     * The button must show license_verifying right after the click, then change to the expected
     * text on the alarm background once the answer or error arrives.
     */
    private static void activate(LicenseActivity screen, String expected) {
        Button button = screen.findViewById(R.id.licenseButton);
        button.performClick();
        assertEquals(screen.getString(R.string.license_verifying), button.getText().toString());
        waitFor(() -> !button.getText().toString().equals(screen.getString(R.string.license_verifying)));
        assertEquals(expected, button.getText().toString());
        assertEquals(screen.getColor(R.color.alarm), ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void licenceScreenShowsTheServersRefusalAndAnError() throws Exception {
        server = LicenseServer.start();
        setPremiumFlags();
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        Button button = screen.findViewById(R.id.licenseButton);
        EditText input = screen.findViewById(R.id.licenseText);
        String activateNow = screen.getString(R.string.activate_now);

        // With an empty input the click leaves the button on activate_now and the flags set.
        button.performClick();
        idle(1000);
        assertEquals(activateNow, button.getText().toString());
        assertTrue(anyPremiumFlag());

        input.setText("abcd-1234");
        // The server refuses the key, which clears every premium flag and stores an empty licence.
        activate(screen, screen.getString(R.string.license_not_verified));
        assertFalse(anyPremiumFlag());
        assertEquals("", prefs().getString("license", null));

        server.stop();
        input.setText("abcd-5678");
        // Editing the input puts the button back to activate_now; with the server stopped, the
        // next activation ends with license_error and the flags are kept.
        assertEquals(activateNow, button.getText().toString());
        setPremiumFlags();
        activate(screen, screen.getString(R.string.license_error));
        assertTrue(anyPremiumFlag());
    }

    @Test
    public void homeStartRechecksAStoredLicence() throws Exception {
        server = LicenseServer.start();
        setPremiumFlags();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without a stored licence no check is made, so last_license_check stays unset.
        assertEquals(-1, prefs().getLong("last_license_check", -1));

        prefs().putString("license", "ABCD-1234");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With a stored licence the home screen records a check, and the server's refusal then
        // clears the flags and the licence.
        assertNotEquals(-1, prefs().getLong("last_license_check", -1));
        waitFor(() -> !anyPremiumFlag());
        assertEquals("", prefs().getString("license", null));
    }

    @Test
    public void premiumScreenPagesFollowDotsAndBuyNothing() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        ViewPager pager = premium.findViewById(R.id.pager);
        LinearLayout dots = premium.findViewById(R.id.viewPagerCountDots);
        int[] headers = {R.string.premium_realtime_protection, R.string.premium_anti_keylogger,
                R.string.premium_automatic_updates, R.string.premium_technical_support};
        assertEquals(4, pager.getAdapter().getCount());

        for (int pos = 0; pos < 4; pos++) {
            pager.setCurrentItem(pos, false);
            idle(100);
            View page = null;
            // Fragments are matched by their "pos" argument, since the fragment manager's list
            // order is not the page order.
            for (Fragment fragment : premium.getSupportFragmentManager().getFragments())
                if (fragment.getArguments().getInt("pos") == pos)
                    page = fragment.getView();
            assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());
            assertEquals(premium.getString(headers[pos]), text(page, R.id.header));
            assertNotEquals("", text(page, R.id.content));
            assertSelectedDot(dots, pos);

            // The billing stub ends every purchase as cancelled, so the button opens no dialog and
            // starts no activity.
            page.findViewById(R.id.btnGetPremium).performClick();
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
        assertFalse(anyPremiumFlag());
        assertEquals(-1, BillingManager.expiryTime);
        assertEquals(0, LicenseActivity.initLicenseState(app()));

        // The loop left the pager on page 3, so back moves one page to 2, and back on page 0
        // finishes the screen.
        premium.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        assertSelectedDot(dots, 2);
        pager.setCurrentItem(0, false);
        premium.onBackPressed();
        assertTrue(premium.isFinishing());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void assertSelectedDot(LinearLayout dots, int selected) {
        assertEquals(4, dots.getChildCount());
        for (int i = 0; i < 4; i++)
            assertEquals(i == selected ? R.drawable.indicator_selected : R.drawable.indicator_unselected,
                    shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
    }

    private static void referrer(String referrer) {
        // The broadcast names the app's package, so only its own receiver gets it.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app().getPackageName()).putExtra("referrer", referrer));
        idle(100);
    }

    @Test
    public void installReferrerStoresTheKeyOrHidesPremiumContent() {
        // None of these give both utm_source=license and a utm_content value, so none stores a
        // key.
        for (String bad : new String[] {null, "", "utm_source", "utm_content=KEY&utm_source", "utm_source=license"})
            referrer(bad);
        assertEquals("none", prefs().getString("license", "none"));
        assertFalse(prefs().getBoolean("nopremiumcontent", false));

        referrer("utm_source=license&utm_content=ABCD-1234");
        assertEquals("ABCD-1234", prefs().getString("license", null));
        // A stored key sets last_license_check to 0 instead of leaving it unset.
        assertEquals(0, prefs().getLong("last_license_check", -1));

        referrer("utm_source=nopremium&utm_content=1");
        assertTrue(prefs().getBoolean("nopremiumcontent", false));
    }

    @Test
    public void licenceStateIsFreeDaysLeftOrLifetime() {
        assertEquals(0, LicenseActivity.initLicenseState(app()));
        assertFalse(anyPremiumFlag());

        // A stored license_last_time of 25 is returned as the state and turns on every premium
        // flag; is_life_time then makes the state -1.
        prefs().putLong("license_last_time", 25L);
        assertEquals(25, LicenseActivity.initLicenseState(app()));
        for (String flag : PREMIUM_FLAGS)
            assertTrue(prefs().getBoolean(flag, false));

        prefs().putBoolean("is_life_time", true);
        assertEquals(-1, LicenseActivity.initLicenseState(app()));
    }
}

/*
 * Tests the settings and about screens against the shared PreferenceStore. Check boxes write named
 * boolean preferences and show them again on a new screen. Premium options open the licence screen
 * until their purchase flags are set. The about screen shows the version, the database version and
 * the licence state, and links to the site and to feedback mail. Screens are rebuilt after
 * preferences change so the new values are shown.
 */
package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.fenremex.security.core.AvEngine;
import com.fenremex.security.service.PackageChangeObserver;
import com.fenremex.security.util.PreferenceStore;
import com.watchdog.security.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zms.LicenseActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The same store instance the screens use, written directly to set up licence states.
     */
    private final PreferenceStore prefs = PreferenceStore.getInstance(app());

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private AboutActivity about() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private boolean checked(SettingsActivity settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    // A tap on a check box: it toggles, and the click listener runs where there is one.
    private void tap(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
    }

    private String nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Takes the next started activity off the queue and returns its class name, or null when
        // none was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void togglesAreStoredAndReadBack() {
        int[] boxes = {R.id.chkMobileUpdate, R.id.chkPuaDetections, R.id.chkScanSystemApps};
        SettingsActivity settings = settings();
        for (int box : boxes)
            tap(settings, box);
        // Each tap stored true under its own key.
        assertTrue(prefs.getBoolean("mobile_updates", false) && prefs.getBoolean("pua_detections", false)
                && prefs.getBoolean("scan_system_apps", false));
        settings = settings();
        for (int box : boxes)
            assertTrue(checked(settings, box));
    }

    @Test
    public void premiumOptionsOpenTheLicenceScreenUntilTheirFlagsAreSet() {
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        SettingsActivity settings = settings();
        tap(settings, R.id.chkRealTime);
        assertEquals(LicenseActivity.class.getName(), nextStarted());
        // Without the premium flag the tap opens the licence screen and the box stays unchecked.
        assertFalse(checked(settings, R.id.chkRealTime));
        tap(settings, R.id.chkAntiKeylogger);
        assertEquals(LicenseActivity.class.getName(), nextStarted());
        assertFalse(prefs.getBoolean("realtime_protection", false) || prefs.getBoolean("anti_keylogger", false));
        // No pending job shows that protection was not started.
        assertTrue(jobs.getAllPendingJobs().isEmpty()); // protection not started

        prefs.putBoolean("prealtime", true);
        // These purchase flags unlock the two premium options.
        prefs.putBoolean("pantikeylogger", true);
        settings = settings();
        tap(settings, R.id.chkRealTime);
        tap(settings, R.id.chkAntiKeylogger);
        // With the flags set, neither tap opens the licence screen.
        assertNull(nextStarted());
        assertTrue(checked(settings, R.id.chkRealTime) && checked(settings, R.id.chkAntiKeylogger));
        assertTrue(prefs.getBoolean("realtime_protection", false) && prefs.getBoolean("anti_keylogger", false));
        // Turning on real-time protection scheduled the package-change observer job.
        assertEquals(PackageChangeObserver.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void aboutShowsVersionsLicenceSiteAndFeedback() throws Exception {
        SettingsActivity settings = settings();
        click(settings, R.id.textViewLicense);
        assertEquals(LicenseActivity.class.getName(), nextStarted());
        click(settings, R.id.textViewAbout);
        AboutActivity about = nextActivity(AboutActivity.class);
        // The version is read from the engine, so the expected text follows whichever database is
        // loaded.
        int db = AvEngine.getInstance(app()).getDatabaseVersion();
        assertEquals("Brightguard Phone Shield 1.0", text(about, R.id.textViewZMS));
        assertEquals("Database version: " + db, text(about, R.id.textViewDB));
        assertEquals("Free version", text(about, R.id.textViewPremium));

        click(about, R.id.textViewSite);
        assertEquals("https://www.brightguard.example", shadowOf(app()).getNextStartedActivity().getDataString());
        click(about, R.id.buttonFeedback);
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals("mailto:mobile@brightguard.example", mail.getDataString());
        assertEquals("Brightguard Phone Shield Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A stored 30 under "license_last_time" shows as 30 days left; with the lifetime flag also
        // set, the lifetime text is shown instead.
        prefs.putLong("license_last_time", 30);
        about = about();
        assertEquals("Premium: 30 days left", text(about, R.id.textViewPremium));
        prefs.putBoolean("is_life_time", true);
        about = about();
        assertEquals("Premium, lifetime license", text(about, R.id.textViewPremium));
    }
}

/*
 * Runs the fast scan's AppScanTask directly with the real AvEngine over apps the test installs,
 * and collects each app's verdict to show which rule decides it. A certificate verdict wins over
 * the file's content: a white certificate clears a malicious apk, and a malware certificate flags
 * a clean one. The keylogger certificate counts only when both anti_keylogger and pantikeylogger
 * are on, and only for the default SMS app or an installed input method.
 */
package com.fenremex.security.core;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.fenremex.security.util.PreferenceStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    /** The fast scan's task over the installed apps with the real engine: each app's verdict. */
    private Map<String, String> scanApps() throws Exception {
        // On a device every package is signed; Robolectric leaves the app's own package unsigned.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {new Signature("cert of the app".getBytes())};
        AppScanTask task = new AppScanTask(app(), AvEngine.getInstance(app()));
        Map<String, String> verdicts = new HashMap<>();
        // count runs once before the loop, then each pass moves to the next app with next and
        // scans it with scan, which reports through the callback.
        task.count();
        while (task.hasNext()) {
            task.next();
            task.scan(event -> verdicts.put(event.app.packageName,
                    event.response.replaceAll(".*\"threat_description\":\"([^\"]*)\".*", "$1")));
        }
        return verdicts;
    }

    @Test
    public void certificateVerdictComesBeforeTheApk() throws Exception {
        installApp("com.example.white", "apk " + FILE_SIGNATURE, CERT_WHITE);
        installApp("com.example.trojan", "clean apk", CERT_MALWARE);
        installApp("com.example.apk", "apk " + FILE_SIGNATURE, "plain");
        installApp("com.example.clean", "clean apk", "plain");
        Map<String, String> verdicts = scanApps();
        assertEquals("White", verdicts.get("com.example.white"));
        assertEquals("Test.Trojan.Cert", verdicts.get("com.example.trojan"));
        assertEquals("Test.Malware.A", verdicts.get("com.example.apk"));
        assertEquals("Clean", verdicts.get("com.example.clean"));
    }

    @Test
    public void keyloggerCertificateCountsOnlyForKeyboardsAndSmsWithBothSettings() throws Exception {
        installApp("com.example.sms", "clean apk", CERT_KEYLOGGER);
        installApp("com.example.keyboard", "clean apk", CERT_KEYLOGGER);
        installApp("com.example.other", "clean apk", CERT_KEYLOGGER);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE)).setInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo("com.example.keyboard", "Keyboard", "Keyboard", null)));
        PreferenceStore prefs = PreferenceStore.getInstance(app());
        prefs.putBoolean("anti_keylogger", true);
        // With only anti_keylogger on, the default SMS app with the keylogger certificate is still
        // Clean.
        assertEquals("Clean", scanApps().get("com.example.sms"));
        prefs.putBoolean("pantikeylogger", true);
        Map<String, String> verdicts = scanApps();
        assertEquals("Test.Keylogger.Cert", verdicts.get("com.example.sms"));
        assertEquals("Test.Keylogger.Cert", verdicts.get("com.example.keyboard"));
        // other has the same certificate, but it is neither the default SMS app nor an input
        // method, so it stays Clean.
        assertEquals("Clean", verdicts.get("com.example.other"));
    }
}

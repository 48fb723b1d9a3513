/*
 * Tests how push messages reach the user. A message with a "firebase_url" extra opens a screen
 * whose dialog views that url on the positive button and only closes on the negative one; a
 * message without the url opens nothing. The splash screen, started with the same extra, views the
 * url at once and does not go on to the main screen. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each check must read them before another screen shows one.
 */
package com.fenremex.security;

import static com.fenremex.security.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.fenremex.security.service.NotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private static final String URL = "http://example.com/offer";

    /** Delivers a push message to the handler as the system does. */
    private static void deliver(String title, String key, String value) {
        // The intent carries the messaging event action and names the handler class, so it goes to
        // the handler; startCommand passes flags 0 and start id 1.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(app(), NotificationHandler.class)
                .putExtra("title", title).putExtra(key, value);
        Robolectric.buildService(NotificationHandler.class, intent).create().startCommand(0, 1);
    }

    /** Delivers a message with a url; returns the screen it opens, showing its dialog. */
    private static FirebaseNotificationActivity pushScreen() {
        // The title "Offer" lets the helper confirm that the dialog shown belongs to this message.
        deliver("Offer", "firebase_url", URL);
        FirebaseNotificationActivity screen = nextActivity(FirebaseNotificationActivity.class);
        // The title view id comes from the appcompat support library because the dialog is a
        // support AlertDialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Offer", title.getText().toString());
        return screen;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the main looper's posted work at once, so the click's started activity and finish
        // can be checked.
        idle(0);
    }

    @Test
    public void pushMessageWithUrlOffersToOpenIt() {
        // Without the url key the handler starts no screen.
        deliver("Plain", "other", "x");
        assertNull(shadowOf(app()).getNextStartedActivity());

        FirebaseNotificationActivity open = pushScreen();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertTrue(open.isFinishing());

        FirebaseNotificationActivity cancel = pushScreen();
        // Kept so the bare screen below can be shown to open no dialog of its own.
        Object dialog = ShadowDialog.getLatestDialog();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(cancel.isFinishing());

        // A screen started without extras shows no dialog and stays open.
        FirebaseNotificationActivity bare = Robolectric.buildActivity(FirebaseNotificationActivity.class).setup().get();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(bare.isFinishing());

        // A data-only message has no title; its url still opens.
        deliver(null, "firebase_url", URL);
        nextActivity(FirebaseNotificationActivity.class);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(URL, shadowOf(app()).getNextStartedActivity().getDataString());

        // Without a url, OPEN opens nothing and closes the screen.
        Intent titleOnly = new Intent(app(), FirebaseNotificationActivity.class).putExtra("title", "Offer");
        FirebaseNotificationActivity noUrl = Robolectric.buildActivity(FirebaseNotificationActivity.class, titleOnly).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(noUrl.isFinishing());
    }

    @Test
    public void splashWithUrlClosesAndOpensIt() {
        Intent intent = new Intent(app(), SplashActivity.class).putExtra("firebase_url", URL);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash finishes itself at once instead of waiting out its delay.
        assertTrue(splash.isFinishing());
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        // Nothing else follows: no main screen after the splash delay.
        idle(5000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}

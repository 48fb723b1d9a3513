/*
 * Static helpers for the Robolectric tests. installApp writes a fake APK under the cache directory
 * and registers a signed package with the shadow package manager. waitFor and idle advance the
 * paused main looper. nextActivity and startScanService take what the app last asked to start and
 * bring it up as the system would. Call startScanService only after the code that starts the
 * service, then use binder to reach the running service.
 */
package com.fenremex.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenremex.security.service.ScanService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: installed apps, files, the main looper, and the scan service as the app runs it. */
public class AppTestSupport {
    /**
     * Marker strings the tests write as file contents or certificate text. Distinct values give
     * distinct bytes, and so distinct hashes and signatures.
     */
    public static final String FILE_SIGNATURE = "FENREMEX-TEST-SIGNATURE-A";
    public static final String NEW_FILE_SIGNATURE = "FENREMEX-TEST-SIGNATURE-B";
    public static final String CERT_MALWARE = "FENREMEX-TEST-CERT-MALWARE";
    public static final String CERT_KEYLOGGER = "FENREMEX-TEST-CERT-KEYLOGGER";
    public static final String CERT_WHITE = "FENREMEX-TEST-CERT-WHITE";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static File writeFile(File file, String content) throws IOException {
        // mkdirs creates missing parent folders. If that fails, the failure shows up as the
        // FileOutputStream's exception.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UTF-8 is fixed, so the file's bytes, and therefore its MD5, do not depend on the
            // platform charset.
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /** Installs a package whose APK holds the content and whose certificate holds the bytes of cert. */
    public static ApplicationInfo installApp(String packageName, String apkContent, String cert) throws IOException {
        // Follows the "<package>-1/base.apk" layout of installed apps, placed under the cache
        // directory.
        File apk = writeFile(new File(app().getCacheDir(), "apps/" + packageName + "-1/base.apk"), apkContent);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // sourceDir points at the written file, so AppUtils.getPackageName, which compares
        // sourceDir, maps this path back to the package.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.name = packageName;
        // The signature bytes combine the package name with cert, so two packages given the same
        // cert still get different signatures.
        info.signatures = new Signature[] {new Signature(("cert of " + packageName + " " + cert).getBytes())};
        // Registering with the shadow package manager makes the package visible to
        // getInstalledApplications and getApplicationInfo.
        shadowOf(app().getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }

    /** Runs the main looper forward until the condition holds, letting background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper 100 ms, checks the condition, then sleeps 25 ms. 400
        // rounds come to 40 s of looper time and about 10 s of real sleep before the timeout.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the app started, created and shown as the system would. */
    public static <T extends Activity> T nextActivity(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the queue, so it is used up even when the
        // check fails.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the scan service with the intent the app sent it, makes its binder the one activities
     * bind to, and returns the controller.
     */
    public static ServiceController<ScanService> startScanService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(ScanService.class.getName()))
            throw new AssertionError("expected the scan service to start, got " + intent);
        // On a device every package is signed; Robolectric leaves the app's own package unsigned.
        PackageInfo self = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (self.signatures == null)
            self.signatures = new Signature[] {new Signature("cert of the app".getBytes())};
        // As on a device, unbinding does not report the service as disconnected.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceController<ScanService> controller = Robolectric.buildService(ScanService.class, intent).create();
        // The binder is registered before startCommand runs, so any bind made from then on
        // receives this service's real binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ScanService.class), controller.get().onBind(intent));
        // Start flags 0 and start id 1, as for a service's first start.
        controller.startCommand(0, 1);
        return controller;
    }

    public static ScanService.ScanBinder binder(ServiceController<ScanService> service) {
        // Asks the service again for its binder, passing a null intent, and casts it to
        // ScanBinder.
        return (ScanService.ScanBinder) service.get().onBind(null);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, which fails the test.
        if (!view.performClick())
            throw new AssertionError("nothing handles the click");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

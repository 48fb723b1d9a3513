/*
 * Scans installed applications one at a time as a ScanTarget. count builds the list of apps and
 * must run before iteration; then callers alternate next, which loads the following app into the
 * current fields, and scan, while hasNext holds. Each app is checked first through its signing
 * certificates and, unless a certificate gives a decisive verdict, through its package file.
 * Non-system input methods and the default SMS app can be flagged as keylogger candidates, and
 * that flag is passed to the engine. Context and engine are transient, so they must be restored
 * with setContext and setEngine after deserialization.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Telephony;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.watchdog.security.R;
import com.fenremex.security.SecurityApplication;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.PreferenceStore;
import com.fenremex.security.util.ScanEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppScanTask implements ScanTarget, Serializable {
    /**
     * Filled by count and walked by index.
     */
    private List<AppInfo> apps = new ArrayList<>();
    /**
     * Position of the app that next will load; the three fields below hold the app loaded by the
     * most recent next call.
     */
    private int index = 0;
    private String currentPath = null;
    private String currentPackage = null;
    private boolean keyloggerFlag = false;

    protected transient Context context;
    protected transient ScanEngine engine;


    public AppScanTask(Context context, ScanEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    @Override
    public int count() {
        List<String> keyboardPackages = new ArrayList<>();
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        boolean scanSystem = preferences.getBoolean("scan_system_apps", false);
        boolean antikeylogger = preferences.getBoolean("pantikeylogger", false);
        // Both preferences must be true for keyboard and SMS packages to be flagged.
        boolean keylogger = preferences.getBoolean("anti_keylogger", false);
        int appCount = 0;

        // * Retrieve the list of packages installed on the device.
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


        // * Collect the packages of non-system virtual keyboard applications; they are
        // * scanned with the keylogger flag set.
        if (antikeylogger && keylogger) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                List<InputMethodInfo> inputMethods = imm.getInputMethodList();

                for (InputMethodInfo method : inputMethods) {
                    try {
                        ApplicationInfo inputMethodApp = packageManager.getApplicationInfo(method.getPackageName(), PackageManager.GET_META_DATA);
                        // System input methods are skipped; a package that cannot be looked up is
                        // still added to the flagged list.
                        if ((inputMethodApp.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {

                    }

                    keyboardPackages.add(method.getPackageName());
                }
            }

            // For default SMS application
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);
                    ApplicationInfo smsAppInfo = packageManager.getApplicationInfo(defaultSmsApp, PackageManager.GET_META_DATA);

                    if ((smsAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                        keyboardPackages.add(defaultSmsApp);
                    }
                } catch (PackageManager.NameNotFoundException e) {

                }
            }
        }


        for (int i = 0; i < installedApps.size(); i++) {
            ApplicationInfo appInfo = installedApps.get(i);

            // * If an application is system app and scan settings is set to false
            // * ignore the application, don't scan it.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM && !scanSystem) {
                continue;
            }

            // The keylogger flag is true only for packages collected in the keyboard and SMS list
            // above.
            apps.add(new AppInfo(appInfo.sourceDir, appInfo.packageName, keyboardPackages.contains(appInfo.packageName)));
            appCount++;
        }

        return appCount;
    }

    @Override
    public void setContext(Context context) {
        // Also forwards the Context to the engine, so the engine must already be set.
        this.context = context;
        engine.setContext(context);
    }

    @Override
    public void setEngine(ScanEngine engine) {
        this.engine = engine;
    }

    @Override
    public void scan(Listener listener) throws AvException {
        // Uses the values loaded by next; before the first next call they are null.
        AppInfo entry = new AppInfo(currentPath, currentPackage, keyloggerFlag);
        // Stays empty if the package is not found, so the certificate loop is skipped and only the
        // file scan runs.
        Signature[] certs = new Signature[0];

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(currentPackage, PackageManager.GET_SIGNATURES);
            certs = info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        for (Signature cert : certs) {
            String certResult = engine.scanCertificate(cert.toByteArray(), keyloggerFlag);
            JSONObject scanResults;
            try {
                scanResults = new JSONObject(certResult);

                String threatName = scanResults.getString("threat_description");

                // Both a White verdict and any verdict other than Clean end the scan with that
                // certificate's result. A Clean certificate moves on to the next one.
                if (threatName.equalsIgnoreCase("White")) {
                    listener.accept(new ScanEvent(entry, certResult));
                    return;
                } else if (!threatName.equalsIgnoreCase("Clean")) {
                    listener.accept(new ScanEvent(entry, certResult));
                    return;
                }
            } catch (JSONException e) {
                // An unparseable certificate result is passed over like a Clean one.
                e.printStackTrace();
            }
        }

        // Reached only when every certificate was Clean or unparseable, or when there were none.
        listener.accept(new ScanEvent(entry, engine.scanJson(currentPath)));
    }

    @Override
    public boolean hasNext() {
        return index < apps.size();
    }

    @Override
    public void next() {
        if (hasNext()) {
            currentPackage = apps.get(index).packageName;
            currentPath = apps.get(index).path;
            keyloggerFlag = apps.get(index).keylogger;
            ++index;
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the application Context when this instance has none, for example after
        // deserialization.
        Context cxt = this.context != null ? this.context : SecurityApplication.getAppContext();

        return cxt.getResources().getString(R.string.fast_scan);
    }

    @Override
    public int getKind() {
        // Kind 0 identifies this target; FileScanTask reports 3.
        return 0;
    }
}

/*
 * Reacts to a package broadcast by scanning the named app's APK when real-time protection is on
 * and the EULA is accepted. It looks up the app's label and source path. The app is marked
 * keyboard-like when both keylogger flags are set and the package is a non-system input method or
 * the non-system default SMS app. A FileScanTask for it is then handed to ScanService, stopping a
 * running instance first.
 */
package com.fenremex.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Telephony;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.watchdog.security.R;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FileScanTask;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class PackageInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        boolean realtimeProtection = store.getBoolean("realtime_protection",
                false);
        boolean prealtime = store.getBoolean("prealtime", false);
        boolean pantiKeylogger = store.getBoolean("pantikeylogger", false);
        boolean keylogger = store.getBoolean("anti_keylogger", false);
        boolean eulaAccepted = store.getBoolean(context.getString(R.string.eula_key),
                false);

        if (!prealtime || !realtimeProtection || !eulaAccepted)
            return;
        // Package broadcasts carry a package: URI, whose scheme-specific part is the package name.
        String pkgName = intent.getData().getEncodedSchemeSpecificPart();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        String appName;
        String sourcePath;
        boolean isKeyboard = true;

        try {
            // If the package can no longer be found, the NameNotFoundException is caught below and
            // no scan starts.
            ai = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            appName = pm.getApplicationLabel(ai).toString();
            sourcePath = ai.sourceDir;

            // If keylogger protection is disabled, skip the keyboard check.
            if (pantiKeylogger == false || keylogger == false) {
                isKeyboard = false;
            } else {
                // Non-system input methods plus the default SMS app when it is not a system app.
                List<String> keyboardPackages = new ArrayList<>();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (imm != null) {
                    for (InputMethodInfo method : imm.getInputMethodList()) {
                        try {
                            ApplicationInfo imeAppInfo = pm.getApplicationInfo(
                                    method.getPackageName(), PackageManager.GET_META_DATA);
                            // System input methods are skipped; if an input method's package
                            // cannot be looked up, the catch falls through and the package is
                            // still added.
                            if ((imeAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
                                continue;
                        } catch (NameNotFoundException e) {
                        }
                        keyboardPackages.add(method.getPackageName());
                    }
                }
                // The default SMS app query needs API 19; if its package is not found, it is
                // simply not added.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                        ApplicationInfo smsAppInfo = pm.getApplicationInfo(defaultSmsPackage,
                                PackageManager.GET_META_DATA);
                        if ((smsAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                        } else {
                            keyboardPackages.add(defaultSmsPackage);
                        }
                    } catch (NameNotFoundException e) {
                    }
                }
                // Only the package from the broadcast is tested, so isKeyboard says whether that
                // app itself is one of the collected packages.
                isKeyboard = keyboardPackages.contains(pkgName);
            }

            Intent serviceIntent = new Intent(context, ScanService.class);
            if (ScanService.running)
                context.stopService(serviceIntent);

            AppInfo appInfo = new AppInfo(sourcePath, pkgName, isKeyboard);
            // An AvException from the engine or the task constructor is caught below and drops the
            // scan silently.
            FileScanTask task = new FileScanTask(context, AvEngine.getInstance(context),
                    appInfo);
            serviceIntent.putExtra("appname", appName);
            // The task travels with the intent under scan_object, with the app label under
            // appname.
            serviceIntent.putExtra("scan_object", task);
            context.startService(serviceIntent);

        } catch (NameNotFoundException e) {
        } catch (AvException e) {
        }
    }
}

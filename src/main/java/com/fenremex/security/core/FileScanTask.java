/*
 * A ScanTarget for a single app entry. count is always 1 and next only marks the entry consumed,
 * so hasNext is true until the first next call. scan checks the package's signing certificates
 * first and falls back to scanning the file at entry.path, with the same verdict rules as
 * AppScanTask. Context and engine are transient and must be set again after deserialization.
 */
package com.fenremex.security.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.watchdog.security.R;
import com.fenremex.security.SecurityApplication;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.ScanEvent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileScanTask implements ScanTarget, Serializable {
    private boolean scanned = false;

    /**
     * Supplies the package name, path and keylogger flag used by scan, and is attached to every
     * ScanEvent.
     */
    public AppInfo entry;

    private transient Context context;
    private transient ScanEngine engine;

    public FileScanTask(Context context, ScanEngine engine, AppInfo entry) {
        this.context = context;
        this.engine = engine;
        this.entry = entry;
    }


    @Override
    public void setContext(Context context) {
        this.context = context;
        // Forwards the Context to the engine, so the engine must already be set.
        engine.setContext(context);
    }

    @Override
    public int count() {
        return 1;
    }

    @Override
    public void setEngine(ScanEngine engine) {
        this.engine = engine;
    }

    @Override
    public void scan(Listener listener) throws AvException {
        // Stays empty if the package is not installed, so only the file scan runs.
        Signature[] certs = new Signature[0];

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(entry.packageName, PackageManager.GET_SIGNATURES);
            certs = info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        for (Signature cert : certs) {
            String callBack = engine.scanCertificate(cert.toByteArray(), entry.keylogger);
            JSONObject scanResults;
            try {
                scanResults = new JSONObject(callBack);

                String threatName = scanResults.getString("threat_description");

                // A White verdict, or any verdict other than Clean, ends the scan with that
                // certificate's result; Clean continues to the next certificate.
                if (threatName.equalsIgnoreCase("White")) {
                    listener.accept(new ScanEvent(entry, callBack));
                    return;
                } else if (!threatName.equalsIgnoreCase("Clean")) {
                    listener.accept(new ScanEvent(entry, callBack));
                    return;
                }
            } catch (JSONException e) {
                // An unparseable result is skipped like a Clean one.
                e.printStackTrace();
            }
        }

        // Reached only when no certificate gave a decisive verdict.
        listener.accept(new ScanEvent(entry, engine.scanJson(entry.path)));
    }

    @Override
    public boolean hasNext() {
        return !scanned;
    }

    @Override
    public void next() {
        scanned = true;
    }

    @Override
    public String getTitle() {
        // Falls back to the application Context, and then to literal text when neither Context is
        // available, such as before the application's onCreate has run.
        Context cxt = context;
        if (cxt == null) {
            cxt = SecurityApplication.getAppContext();
        }

        if (cxt == null) {
            return "File Scan";
        }

        return cxt.getResources().getString(R.string.Auto_file_scan);
    }

    @Override
    public int getKind() {
        // Kind 3 identifies this target; AppScanTask reports 0.
        return 3;
    }

}

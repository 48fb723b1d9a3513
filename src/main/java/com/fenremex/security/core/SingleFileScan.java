/*
 * Scans one file path as a single-item job: hasNext is true until next is called once, and scan
 * builds an AppInfo with the package name taken from the path and passes the engine's result to
 * the listener.
 */
package com.fenremex.security.core;

import android.content.Context;

import com.watchdog.security.R;
import com.fenremex.security.SecurityApplication;
import com.fenremex.security.exception.AvException;
import com.fenremex.security.util.AppInfo;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.ScanEvent;

import java.io.Serializable;

public class SingleFileScan implements ScanTarget, Serializable {

    /**
     * Context and engine are transient, so after deserialization both are null; setEngine must be
     * called before setContext, because setContext forwards the context to the engine.
     */
    private transient Context context;

    private String path;
    private boolean done = false;
    private transient ScanEngine engine;

    public SingleFileScan(Context ctx, ScanEngine eng, String path) {
        context = ctx;
        engine = eng;
        this.path = path;
    }

    @Override
    public int count() {
        return 1;
    }

    @Override
    public void setContext(Context ctx) {
        this.context = ctx;
        engine.setContext(ctx);
    }

    @Override
    public void setEngine(ScanEngine eng) {
        this.engine = eng;
    }

    @Override
    public void scan(Listener listener) throws AvException {
        AppInfo appInfo = new AppInfo(path, AppUtils.getPackageName(path));

        listener.accept(new ScanEvent(appInfo, engine.scanJson(path)));
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public void next() {
        done = true;
    }

    @Override
    public String getTitle() {

        Context ctx = context;
        if (ctx == null) {
            ctx = SecurityApplication.getAppContext();
        }
        // The fixed label is the result only when neither this object's context nor the
        // application context is available.
        String scanTypeName = "File Scan";
        if (ctx == null) {
            scanTypeName = "File Scan";
        } else {
            scanTypeName = ctx.getResources().getString(R.string.single_file_scan);
        }
        return scanTypeName;
    }

    @Override
    public int getKind() {
        return 2;
    }
}

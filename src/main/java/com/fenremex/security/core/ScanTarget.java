package com.fenremex.security.core;

import android.content.Context;

import com.fenremex.security.exception.AvException;
import com.fenremex.security.util.ScanEvent;

import java.io.Serializable;

/**
 * Contract for a scan job walked as a cursor: count gives the total, next advances, and scan
 * checks the current item and reports each result to a Listener.
 */
public interface ScanTarget extends Serializable {

    interface Listener {
        void accept(ScanEvent event);
    }

    void setContext(Context context);

    void setEngine(ScanEngine engine);

    int count();

    void scan(Listener listener) throws AvException;

    boolean hasNext();

    void next();

    String getTitle();

    int getKind();
}

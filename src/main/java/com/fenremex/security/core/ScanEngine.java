/*
 * Operations a scan target needs from an engine: file and certificate scans that return JSON text,
 * database update checks and downloads, version lookup, and Context replacement.
 */
package com.fenremex.security.core;

import android.content.Context;

import java.io.Serializable;

import com.fenremex.security.exception.AvException;

public interface ScanEngine extends Serializable {
    String scanJson(String path) throws AvException;

    String scanCertificate(byte[] cert, boolean keyLogger) throws AvException;

    void updateDatabase() throws AvException;

    boolean checkForUpdate(StringBuilder updateLink) throws AvException;

    int getDatabaseVersion();

    void setContext(Context context);
}

/*
 * Serializable record of one scanned item. The shorter constructors chain to the three-argument
 * one, so AppInfo(path) gives a plain file with a null package and keylogger false.
 */
package com.fenremex.security.util;

import java.io.Serializable;

/**
 * A scanned item: a file path, the package it belongs to (null for a plain file) and whether the
 * package counts as a keyboard app for the anti-keylogger.
 */
public class AppInfo implements Serializable {
    public String path;
    public String packageName;
    public boolean keylogger;

    public AppInfo(String path) {
        this(path, null);
    }

    public AppInfo(String path, String packageName) {
        this(path, packageName, false);
    }

    public AppInfo(String path, String packageName, boolean keylogger) {
        this.path = path;
        this.packageName = packageName;
        this.keylogger = keylogger;
    }
}

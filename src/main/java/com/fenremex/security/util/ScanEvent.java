/*
 * Pairs one scanned AppInfo with the engine's reply, kept as an unparsed JSON string for whoever
 * receives the event.
 */
package com.fenremex.security.util;

/**
 * One scanned item and the engine's JSON answer for it.
 */
public class ScanEvent {
    public AppInfo app;
    public String response;

    public ScanEvent(AppInfo app, String response) {
        this.app = app;
        this.response = response;
    }
}

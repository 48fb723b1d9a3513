/*
 * Checked exception used for engine loading, scan, database and update failures, with an optional
 * message.
 */
package com.fenremex.security.exception;

public class AvException extends Exception {
    public AvException() {

    }

    public AvException(String message) {
        super(message);
    }
}

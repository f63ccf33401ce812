/*
 * Checked exception for this package's callers, with the four usual constructor forms passing
 * message and cause straight to Exception.
 */
package com.pelvemex.util;

public class PelvemexException extends Exception {
    public PelvemexException() {
        super();
    }

    public PelvemexException(Throwable cause) {
        super(cause);
    }

    public PelvemexException(String message) {
        super(message);
    }

    public PelvemexException(String message, Throwable cause) {
        super(message, cause);
    }
}

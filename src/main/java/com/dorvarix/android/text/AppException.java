/*
 * A checked exception with only a private constructor, so every instance comes from network(),
 * which puts the cause's message after a fixed prefix.
 */
package com.dorvarix.android.text;

/**
 * Checked failure of the app's own HTTP helpers. Only the network kind is raised: it wraps the I/O
 * error of a request so that callers handle a single exception type.
 */
public class AppException extends Exception {

    private AppException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * Wraps a failed request, keeping the original exception as the cause.
     */
    public static AppException network(Exception e) {
        return new AppException("network error: " + e.getMessage(), e);
    }
}

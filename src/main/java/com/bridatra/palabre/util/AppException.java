package com.bridatra.palabre.util;

/**
 * Checked exception that carries only a message.
 */
public class AppException extends Exception {
    /**
     * Creates a new exception with a message.
     *
     * @param message
     *         a description of the error.
     */
    @SuppressWarnings("javadoc")
    public AppException(String message) {
        super(message);
    }
}

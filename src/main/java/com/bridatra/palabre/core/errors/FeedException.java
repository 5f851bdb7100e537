/*
 * Checked exception for feed failures, built either around another exception or from a message.
 */
package com.bridatra.palabre.core.errors;

public class FeedException extends Exception {

    public FeedException(Exception e) {
        super(e);
    }

    public FeedException(String message) {
        super(message);
    }
}

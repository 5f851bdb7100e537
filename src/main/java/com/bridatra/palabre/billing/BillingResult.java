/*
 * Wraps a billing response code and its message; only RESPONSE_OK (0) is success, so cancels and
 * unavailability count as failures.
 */
package com.bridatra.palabre.billing;

/**
 * A billing response code with its message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For logs, for example "BillingResult: Success (response 0)".
        return "BillingResult: " + message + " (response " + response + ")";
    }
}

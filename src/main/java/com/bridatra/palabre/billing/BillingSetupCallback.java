package com.bridatra.palabre.billing;

/**
 * Told when billing is ready, or could not be set up.
 */
public interface BillingSetupCallback {
    void onSetupFinished(BillingResult result);
}

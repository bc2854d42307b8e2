/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient:billing is not served here):
 * only the members that IapManager calls.
 */
package com.android.billingclient.api;

public final class BillingResult {
    /**
     * Carries only the response code, with none of the debug message the library's result also
     * holds.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

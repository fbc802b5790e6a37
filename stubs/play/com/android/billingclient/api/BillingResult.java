// Stand-in for Play Billing's BillingResult (see BillingClient).
package com.android.billingclient.api;

/**
 * Made only through the package-private of here, whereas Play Billing builds results with
 * newBuilder.
 */
public final class BillingResult {
    private final int code;
    private final String message;

    private BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static BillingResult of(int code, String message) { return new BillingResult(code, message); }

    public int getResponseCode() { return code; }

    public String getDebugMessage() { return message; }
}

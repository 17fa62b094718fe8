/* Stand-in for Play Billing's BillingResult, under the obfuscated names the app calls. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code: 0 OK, 1 USER_CANCELED, 8 ITEM_NOT_OWNED. */
    public int b() {
        return responseCode;
    }
}

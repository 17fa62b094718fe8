/* Stand-in for Play Billing's Purchase, under the obfuscated names the app calls. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final String purchaseToken;

    Purchase(List<String> products, String purchaseToken) {
        this.products = products;
        this.purchaseToken = purchaseToken;
    }

    public List<String> b() {
        return products;
    }

    public String c() {
        return purchaseToken;
    }
}

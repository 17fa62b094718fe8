/* Stand-in for Play Billing's ProductDetailsResponseListener, under the obfuscated names the app calls. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void x(BillingResult billingResult, List<ProductDetails> productDetailsList);
}

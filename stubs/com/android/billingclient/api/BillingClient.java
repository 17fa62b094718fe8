/*
 * Stand-in for Play Billing's BillingClient, under the obfuscated names the app calls. No store is
 * reached and it answers unpaid: the catalogue is empty and a purchase ends USER_CANCELED, unless
 * a test's own call sets the catalogue (setCatalogue) or the next purchase's outcome
 * (setNextPurchaseResponse). Every listener is called later on the main looper, as the library does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import h1.b_2;
import h1.c_2;
import h1.d_2;
import h1.i_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static int nextPurchaseResponse = USER_CANCELED;
    private static int purchaseCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final i_2 purchasesUpdatedListener;
    private final Set<String> unconsumedTokens = new HashSet<>();

    private BillingClient(i_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** For tests: the products that the store offers. */
    public static synchronized void setCatalogue(List<ProductDetails> products) {
        catalogue.clear();
        catalogue.addAll(products);
    }

    /** For tests: the response code of the next purchase; it falls back to USER_CANCELED after it. */
    public static synchronized void setNextPurchaseResponse(int responseCode) {
        nextPurchaseResponse = responseCode;
    }

    private static synchronized int takeNextPurchaseResponse() {
        int response = nextPurchaseResponse;
        nextPurchaseResponse = USER_CANCELED;
        return response;
    }

    public static Builder c(Context context) {
        return new Builder();
    }

    /** startConnection */
    public void e(b_2 listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(OK)));
    }

    /** queryProductDetailsAsync */
    public void d(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (ProductDetails details : catalogue) {
                    if (details.d().equals(product.productId)
                            && details.productType().equals(product.productType)) {
                        found.add(details);
                    }
                }
            }
        }
        handler.post(() -> listener.x(new BillingResult(OK), found));
    }

    /** launchBillingFlow: the purchase's outcome reaches the PurchasesUpdatedListener. */
    public BillingResult b(Activity activity, BillingFlowParams params) {
        int response = takeNextPurchaseResponse();
        if (response != OK) {
            handler.post(() -> purchasesUpdatedListener.x(new BillingResult(response), null));
            return new BillingResult(OK);
        }
        List<String> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            products.add(item.productDetails.d());
        }
        String token;
        synchronized (BillingClient.class) {
            token = "token-" + (++purchaseCount);
        }
        unconsumedTokens.add(token);
        Purchase purchase = new Purchase(products, token);
        handler.post(() -> purchasesUpdatedListener.x(new BillingResult(OK),
                Collections.singletonList(purchase)));
        return new BillingResult(OK);
    }

    /** consumeAsync: a token is consumed once. */
    public void a(c_2 params, d_2 listener) {
        String token = params.getPurchaseToken();
        int response = unconsumedTokens.remove(token) ? OK : ITEM_NOT_OWNED;
        handler.post(() -> listener.x(new BillingResult(response), token));
    }

    public static final class Builder {
        private i_2 listener;

        /** setListener */
        public Builder c(i_2 listener) {
            this.listener = listener;
            return this;
        }

        /** enablePendingPurchases */
        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }
}

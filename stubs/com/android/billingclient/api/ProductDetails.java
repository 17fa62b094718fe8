/* Stand-in for Play Billing's ProductDetails, under the obfuscated names the app calls. */
package com.android.billingclient.api;

/**
 * The one-time offer is made for every product, so c() never gives null, even for a subscription,
 * where Play Billing gives null.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    public ProductDetails(String productId, String productType, String title, String description,
                          String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    String productType() {
        return productType;
    }

    public String d() {
        return productId;
    }

    public OneTimePurchaseOfferDetails c() {
        return offer;
    }

    public String b() {
        return title;
    }

    public String a() {
        return description;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String a() {
            return formattedPrice;
        }
    }
}

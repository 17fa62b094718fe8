/* Stand-in for Play Billing's BillingFlowParams, under the obfuscated names the app calls. */
package com.android.billingclient.api;

import java.util.List;

/**
 * These builders store whatever they are given, so a null or empty product list builds without
 * error, while Play Billing's builders throw for it.
 */
public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder b(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams(productDetailsParamsList);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder b(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams a() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}

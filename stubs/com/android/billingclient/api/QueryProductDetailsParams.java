/* Stand-in for Play Billing's QueryProductDetailsParams, under the obfuscated names the app calls. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Neither builder checks its input, so a null product id or type, or an empty list, builds here,
 * while Play Billing's builders throw.
 */
public final class QueryProductDetailsParams {
    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> productList;

        public Builder b(List<Product> productList) {
            this.productList = productList;
            return this;
        }

        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(productList);
        }
    }

    public static final class Product {
        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;
            private String productType;

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            public Product a() {
                return new Product(productId, productType);
            }
        }
    }
}

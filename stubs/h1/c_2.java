/* Stand-in for Play Billing's ConsumeParams, under the obfuscated names the app calls. */
package h1;

/**
 * A null token builds here, while Play Billing's builder throws.
 */
public final class c_2 {
    private final String purchaseToken;

    private c_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public c_2 a() {
            return new c_2(purchaseToken);
        }
    }
}

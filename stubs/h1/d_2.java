/* Stand-in for Play Billing's ConsumeResponseListener, under the obfuscated names the app calls. */
package h1;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    void x(BillingResult billingResult, String purchaseToken);
}

/* Stand-in for Play Billing's BillingClientStateListener, under the obfuscated name the app calls. */
package h1;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}

/* Stand-in for Play Billing's PurchasesUpdatedListener, under the obfuscated names the app calls. */
package h1;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface i_2 {
    void x(BillingResult billingResult, List<Purchase> purchases);
}

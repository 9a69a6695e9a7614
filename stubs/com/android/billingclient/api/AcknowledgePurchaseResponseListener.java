// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}

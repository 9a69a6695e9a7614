// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}

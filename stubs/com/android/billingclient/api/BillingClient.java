// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
// No purchase exists unless a test puts one in with setPurchasesForTest; no product is offered.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) { purchasesUpdatedListener = listener; }

    /** Test hook: the purchases the store holds from now on (none clears them). */
    public static synchronized void setPurchasesForTest(Purchase... testPurchases) {
        purchases.clear();
        purchases.addAll(Arrays.asList(testPurchases));
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult billingResult = result();
        List<Purchase> found = new ArrayList<>();
        if (ready) synchronized (BillingClient.class) { found.addAll(purchases); }
        post(() -> listener.onQueryPurchasesResponse(billingResult, found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult billingResult = result();
        post(() -> listener.onProductDetailsResponse(billingResult, new ArrayList<>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (ready && purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult billingResult = new BillingResult(code);
        post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    /** No product can be bought here: the flow ends at once as ITEM_UNAVAILABLE, also told to the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = new BillingResult(ready ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.SERVICE_DISCONNECTED);
        if (purchasesUpdatedListener != null) post(() -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, null));
        return billingResult;
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}

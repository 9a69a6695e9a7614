// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
// No purchase exists unless a test puts one in with setPurchasesForTest; no product is offered unless a
// test lists one with setProductForTest. A billing flow ends unpaid (USER_CANCELED) unless the test has put
// in a purchase of the product being bought: then the flow answers OK with it, as the store does after paying.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final Map<String, String> products = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) { purchasesUpdatedListener = listener; }

    /** Test hook: the purchases the store holds from now on (none clears them). */
    public static synchronized void setPurchasesForTest(Purchase... testPurchases) {
        purchases.clear();
        purchases.addAll(Arrays.asList(testPurchases));
    }

    /** Test hook: the store offers this product (a subscription with one offer) at this price; a null price withdraws it. */
    public static synchronized void setProductForTest(String productId, String formattedPrice) {
        if (formattedPrice == null) products.remove(productId);
        else products.put(productId, formattedPrice);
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
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                String price = products.get(product.productId);
                if (ready && price != null) found.add(new OfferedProduct(product.productId, price));
            }
        }
        post(() -> listener.onProductDetailsResponse(billingResult, found));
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

    /**
     * Nobody pays here: the flow ends as USER_CANCELED, told to the listener, unless a test has put in a purchase
     * of the product being bought; then the listener hears OK with that purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().contains(item.productDetails.getProductId())) bought.add(purchase);
                }
            }
        }
        int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED : bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
        BillingResult billingResult = new BillingResult(code);
        if (purchasesUpdatedListener != null) post(() -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, bought.isEmpty() ? null : bought));
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** A product the store offers: one subscription offer with one pricing phase. */
    private static final class OfferedProduct extends ProductDetails {
        private final String productId;
        private final String price;

        OfferedProduct(String productId, String price) {
            this.productId = productId;
            this.price = price;
        }

        @Override public String getProductId() { return productId; }

        @Override public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
            PricingPhase phase = new PricingPhase() {
                @Override public String getFormattedPrice() { return price; }
            };
            PricingPhases phases = new PricingPhases() {
                @Override public List<PricingPhase> getPricingPhaseList() { return Arrays.asList(phase); }
            };
            return Arrays.asList(new SubscriptionOfferDetails() {
                @Override public String getOfferToken() { return productId + "-offer"; }
                @Override public PricingPhases getPricingPhases() { return phases; }
            });
        }
    }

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

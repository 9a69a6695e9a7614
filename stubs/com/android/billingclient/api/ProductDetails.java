// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
package com.android.billingclient.api;

import java.util.List;

/** Made by the stand-in's BillingClient for a product a test lists with setProductForTest. */
public abstract class ProductDetails {
    public abstract String getProductId();
    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {
        public abstract String getOfferToken();
        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract String getFormattedPrice();
    }
}

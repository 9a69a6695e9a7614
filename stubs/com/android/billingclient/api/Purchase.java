// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Made from the store's JSON, as Play gives it: orderId, productId, purchaseTime, purchaseState
 * (0 purchased, 4 pending), purchaseToken, acknowledged, autoRenewing, obfuscatedAccountId.
 */
public class Purchase {
    private final JSONObject json;
    /**
     * This stub's acknowledgePurchase also sets this, whereas Play Billing's Purchase never
     * changes after parsing.
     */
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        json = new JSONObject(originalJson);
        acknowledged = json.optBoolean("acknowledged", false);
    }

    public int getPurchaseState() {
        int state = json.optInt("purchaseState", 0);
        // Other values give UNSPECIFIED_STATE here, whereas Play Billing reads every state but 4
        // as PURCHASED.
        return state == 0 ? PurchaseState.PURCHASED : state == 4 ? PurchaseState.PENDING : PurchaseState.UNSPECIFIED_STATE;
    }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getOrderId() { return json.optString("orderId", null); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }
    public boolean isAcknowledged() { return acknowledged; }
    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    public AccountIdentifiers getAccountIdentifiers() {
        String id = json.optString("obfuscatedAccountId", null);
        return id == null ? null : new AccountIdentifiers(id);
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}

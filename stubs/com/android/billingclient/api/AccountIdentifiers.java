// Stand-in for Google Play Billing (com.android.billingclient:billing), answering as for an unpaid user.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) { this.obfuscatedAccountId = obfuscatedAccountId; }

    public String getObfuscatedAccountId() { return obfuscatedAccountId; }
}

/*
 * Stand-in for Google Play Billing's AccountIdentifiers: the app's account and profile ids given to
 * the purchase flow (null when not given).
 */
package com.android.billingclient.api;

public class AccountIdentifiers {
    private final String _obfuscatedAccountId;
    private final String _obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        _obfuscatedAccountId = obfuscatedAccountId;
        _obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedAccountId() {
        return _obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return _obfuscatedProfileId;
    }
}

package org.obvoza.utils.iab;

import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class IabUtilMode {
    /**
     * Null only when the no-argument constructor was used.
     */
    public final Purchase purchaseInfo;

    public final String productId;
    public final String purchaseTime;
    public final String orderId;
    public final String purchaseToken;
    public final String accountId;
    public final String profileId;
    public final String originalJson;
    public final String packageName;
    public final String productType;
    public final String customizeString;
    /**
     * These are the only non-final fields. No constructor sets them, so they stay "" unless
     * assigned after construction.
     */
    public String errorCode = "";
    public String errorMessage = "";

    public IabUtilMode() {
        purchaseInfo = null;

        productId = "";
        orderId = "";
        purchaseToken = "";
        purchaseTime = "";
        accountId = "";
        profileId = "";
        originalJson = "";
        packageName = "";
        productType = "";
        customizeString = "";
    }

    /**
     * Requires a non-null Purchase, because the first dereference would throw otherwise. Only
     * element 0 of getProducts() is kept, so a multi-product purchase keeps just its first id, and
     * an empty list throws. productType and customizeString are left as "".
     */
    public IabUtilMode(Purchase purchaseInfo) {
        this.purchaseInfo = purchaseInfo;

        productId = this.purchaseInfo.getProducts().get(0);
        orderId = this.purchaseInfo.getOrderId();
        purchaseToken = this.purchaseInfo.getPurchaseToken();
        // getPurchaseTime() is in epoch milliseconds, and the pattern renders it in GMT with the
        // zone offset. For example, 0 ms becomes "1970-01-01 00:00:00 +0000".
        SimpleDateFormat format  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        purchaseTime = format.format(this.purchaseInfo.getPurchaseTime());
        // Copied as returned. Any field that ends up null is dropped from toJson's output, because
        // JSONObject.put with a null value removes the key.
        accountId = this.purchaseInfo.getAccountIdentifiers().getObfuscatedAccountId();
        profileId = this.purchaseInfo.getAccountIdentifiers().getObfuscatedProfileId();
        originalJson = this.purchaseInfo.getOriginalJson();
        packageName = this.purchaseInfo.getPackageName();
        productType = "";
        customizeString = "";
    }

    /**
     * Extracts the purchase data the same way as the one-argument constructor, with the same
     * preconditions. It also keeps the caller's productType and customizeString exactly as passed.
     */
    public IabUtilMode(Purchase purchaseInfo, String productType, String customizeString) {
        this.purchaseInfo = purchaseInfo;

        productId = this.purchaseInfo.getProducts().get(0);
        orderId = this.purchaseInfo.getOrderId();
        purchaseToken = this.purchaseInfo.getPurchaseToken();

        SimpleDateFormat format  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        purchaseTime = format.format(this.purchaseInfo.getPurchaseTime());

        accountId = this.purchaseInfo.getAccountIdentifiers().getObfuscatedAccountId();
        profileId = this.purchaseInfo.getAccountIdentifiers().getObfuscatedProfileId();
        originalJson = this.purchaseInfo.getOriginalJson();
        packageName = this.purchaseInfo.getPackageName();

        this.productType = productType;
        this.customizeString = customizeString;
    }

    @Override
    public String toString() {
        // The output is one line with all fields except purchaseInfo and the error pair. Every
        // placeholder is %s, so the locale argument does not change how these strings render.
        return String.format(Locale.TAIWAN, "%s purchased at %s(%s). Token: %s, AccountId: %s, ProfileId: %s, OriginalJson: %s, PackageName: %s, productType: %s, customizeString: %s",
                productId, purchaseTime, orderId, purchaseToken, accountId, profileId, originalJson, packageName, productType, customizeString);
    }

    /**
     * Builds a fresh object on each call under fixed key names. All values are strings, and
     * "quantity" is always written as "". If put throws, the exception is only printed and the
     * object is returned with the keys written so far.
     */
    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorCode", errorCode);
            obj.put("errorMessage", errorMessage);
            obj.put("productId", productId);
            obj.put("purchaseTime", purchaseTime);
            obj.put("orderId", orderId);
            obj.put("purchaseToken", purchaseToken);
            obj.put("accountId", accountId);
            obj.put("profileId", profileId);
            obj.put("originalJson", originalJson);
            obj.put("packageName", packageName);
            obj.put("customizeString", customizeString);
            obj.put("productType", productType);
            obj.put("quantity", "");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}

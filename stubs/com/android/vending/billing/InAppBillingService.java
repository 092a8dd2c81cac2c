// Stand-in for Google Play's in-app billing service, not the store itself: only what the plug-in's
// billing helper, the example and the tests call. Whoever plays the store's console enters the
// products with addProduct; nothing is owned until pay, which only a test calls as the paying user.
package com.android.vending.billing;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    static final Map<String, String> prices = new HashMap<>();
    // sku -> {purchase data, signature, purchase token}
    static final Map<String, String[]> owned = new LinkedHashMap<>();

    // The store's console: puts a product on sale at a formatted price
    public static void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    // An empty store: no products, nothing owned
    public static void reset() {
        prices.clear();
        owned.clear();
    }

    // This store supports in-app billing
    public static int isBillingSupported() {
        return RESULT_OK;
    }

    // null for a product that is not sold
    public static String getPrice(String sku) {
        return prices.get(sku);
    }

    // The owned purchases, each as {purchase data, signature, purchase token}
    public static Collection<String[]> getPurchases() {
        return owned.values();
    }

    // The purchase screen for the product; RESPONSE_CODE says whether it may open
    public static Intent getBuyIntent(String sku, String developerPayload) {
        int response = owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED
                : prices.containsKey(sku) ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
        return new Intent(ACTION_PURCHASE).putExtra(RESPONSE_CODE, response)
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
    }

    // The paying user on the purchase screen: the item becomes owned, and the screen's result carries the
    // purchase data signed with the developer's private key, which the caller hands in
    public static Intent pay(Intent purchaseScreen, PrivateKey developerKey) throws GeneralSecurityException, JSONException {
        String sku = purchaseScreen.getStringExtra("productId");
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("productId", sku)
                .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(developerKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(sku, new String[] {data, signature, token});
        return new Intent().putExtra(RESPONSE_CODE, RESULT_OK)
                .putExtra(INAPP_PURCHASE_DATA, data).putExtra(INAPP_DATA_SIGNATURE, signature);
    }

    public static int consumePurchase(String purchaseToken) {
        return owned.values().removeIf(p -> p[2].equals(purchaseToken)) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}

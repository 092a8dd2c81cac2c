/*
 * Parses the JSON once in the constructor and keeps the raw string, which toString prints as
 * received. A missing productId or purchaseToken throws JSONException, so callers never get a
 * half-built Purchase.
 */
package com.landanex.androidpnp;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase, read from the store's purchase data.
public class Purchase {

    String mItemType;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        // optString gives an empty string when the payload is absent, so this field is never null.
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.getString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String toString() {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}

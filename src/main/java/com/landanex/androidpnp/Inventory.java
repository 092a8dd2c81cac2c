package com.landanex.androidpnp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The owned purchases and the queried products' details, by SKU.
public class Inventory {

    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();
    Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    // null for a SKU that the store does not sell
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}

package com.landanex.androidpnp;

// A product's details from the store.
public class SkuDetails {

    String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    // the store's formatted price
    public String getPrice() {
        return mPrice;
    }
}

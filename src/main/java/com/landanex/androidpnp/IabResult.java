package com.landanex.androidpnp;

// The result of a billing operation: the store's response code and a message naming it.
public class IabResult {

    // Descriptions of the store's response codes, by code
    static final String[] RESPONSE_DESCRIPTIONS = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable",
            "Item Unavailable", "Developer Error", "Error", "Item Already Owned", "Item Not Owned"};

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ":" + RESPONSE_DESCRIPTIONS[response] + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return mMessage;
    }

    public String toString() {
        return "IabResult: " + mMessage;
    }
}

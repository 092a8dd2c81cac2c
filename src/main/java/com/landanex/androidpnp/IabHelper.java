/*
 * Every listener here runs on the caller's thread before its method returns, except the purchase
 * listener once the store's screen has opened, which waits for the activity result.
 * queryInventoryAsync builds an Inventory from the owned purchases whose signatures verify, adding
 * prices on request. launchPurchaseFlow either fails at once or stores the request code and
 * listener and raises mAsyncInProgress. The host activity must then pass its result to
 * handleActivityResult, which clears the flag, verifies and parses the data, and reports the
 * Purchase.
 */
package com.landanex.androidpnp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

// Talks to the store's in-app billing service: setup, inventory and prices, purchases and consumption.
// Purchases are checked against the app's public key; one that does not verify is refused.
public class IabHelper {

    /**
     * Each value is also an index into IabResult.RESPONSE_DESCRIPTIONS: 0 gives OK, 1 gives User
     * Canceled and 6 gives Error.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Base64 of the X.509-encoded RSA public key; it is decoded afresh on each verifyPurchase
     * call.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;

    // a purchase flow stays under way until its activity result is handled
    boolean mAsyncInProgress = false;
    /**
     * Set by launchPurchaseFlow and read by handleActivityResult; a second launch overwrites the
     * code and listener of the first.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key is only stored here, so a malformed key shows up later as every verification
     * failing, because verifyPurchase turns the exception into false.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        listener.onIabSetupFinished(new IabResult(InAppBillingService.isBillingSupported(), "In-app billing setup"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // With querySkuDetails false the price loop is skipped, so the null SKU list is never
        // read.
        queryInventoryAsync(false, null, listener);
    }

    // The owned purchases that verify, and with querySkuDetails the details of the SKUs that the store sells
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        try {
            // Each entry is {purchase data JSON, signature, ...}; an entry that fails verification
            // is dropped without a word rather than failing the query.
            for (String[] owned : InAppBillingService.getPurchases()) {
                if (verifyPurchase(owned[0], owned[1])) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, owned[0]);
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                }
            }
        } catch (JSONException e) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing purchase data"), null);
            return;
        }
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                String price = InAppBillingService.getPrice(sku);
                // A SKU with no price is left out, so getSkuDetails returns null for it; for
                // [gems, unknown] with only gems priced, the map holds gems alone.
                if (price != null) inv.mSkuMap.put(sku, new SkuDetails(price));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh"), inv);
    }

    // Fails at once when the store refuses, else starts the store's purchase screen for result
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Intent buyIntent = InAppBillingService.getBuyIntent(sku, extraData);
        int response = buyIntent.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
        // Any refusal, such as 7 for an owned item or 4 for one not on sale, is reported with a
        // null purchase and leaves the flow state untouched.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        // Set before the screen starts, because handleActivityResult accepts a result only while
        // this flag is up and the code matches.
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(buyIntent, requestCode);
    }

    // false when the result is not the one of the purchase flow under way
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before flagEndAsync so that an unrelated activity result does not end the
        // pending purchase flow.
        if (requestCode != mRequestCode || !mAsyncInProgress) return false;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        String purchaseData = data == null ? null : data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        // Every result code other than RESULT_OK is reported as a user cancel, response 1.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
        } else if (!verifyPurchase(purchaseData, data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE))) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed");
        } else {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
            } catch (JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing purchase data");
            }
        }
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // The store consumes the purchase: it is no longer owned and can be bought again
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        int response = InAppBillingService.consumePurchase(purchase.mToken);
        listener.onConsumeFinished(purchase, new IabResult(response, "Consume of sku " + purchase.getSku()));
    }

    // true only when the signature was made over the data with the private half of the app's public key
    boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}

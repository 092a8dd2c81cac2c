/*
 * Connects Unity to Google Play in-app billing through IabHelper, with all state kept in static
 * fields shared by static entry points and listener objects. InitiatePlugin must run first: it
 * stores the Unity object name, builds and sets up the helper, tells Unity billing is ready, and
 * queries inventory, which fills savedInventory and reports owned SKUs. FetchPrices, StartPurchase
 * and StartConsume then start asynchronous helper calls, and their listeners send results back to
 * Unity as strings. A finished purchase is held in purchaseToConsume until StartConsume consumes
 * it. onActivityResult hands billing results to the helper so that the purchase listener fires.
 */
package com.landanex.androidpnp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;

public class NerdAndroidIAP extends UnityPlayerActivity {

    /**
     * Replaced by the key passed to InitiatePlugin before the helper is built.
     */
    static String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
   
    /**
     * Set by InitiatePlugin; the inventory, price and purchase listeners return early while it is
     * null.
     */
    static IabHelper mHelper;
    /**
     * Set only by mGotInventoryListener after a successful query, so CheckSavedInventory needs
     * that query to have finished first.
     */
    static Inventory savedInventory;        //global internal use inventory
    /**
     * Copy of the SKUs from the last FetchPrices call; mGotPricesListener looks up details in this
     * order.
     */
    static String[] _itemsOnSale;
    /**
     * Overwritten by each successful purchase; StartConsume does nothing while it is null.
     */
    static Purchase purchaseToConsume;      //gets set when a purchase is made and is consumed when StartConsume is called
    static String TAG = "Boom Bunny";   
    /**
     * Lets an "already owned" failure still report this SKU to Unity as bought.
     */
    static String currentPurchaseSku = "";
    static boolean handlingPurchase = false;
    
    /**
     * GameObject that receives every callback here except the device-model one.
     */
    static String unityObject = "";
    static String unityMethod = "";
    static String unityPriceMethod = "";
    
    /**
     * Request code passed to launchPurchaseFlow for the billing activity.
     */
    static final int RC_REQUEST = 10001; 

   
    //PLUG IN CODE METHOD SIGNATURES
    ///--------------------------------------
    
    public static final void InitiatePlugin(Context ctx, String Base64Key, boolean debuggingEnabled, String unityObj, String appName){
        unityObject = unityObj;
        // Set before anything else so the log lines that follow use the app name.
        TAG = appName;
        
        // Reports to a fixed object name, not to unityObject.
        GetHardwareModelInfo();
        
        Log.i(TAG, "Creating IAB helper.");
        
        //construct public key
        base64EncodedPublicKey = Base64Key;

        mHelper = new IabHelper(ctx, base64EncodedPublicKey);
        mHelper.enableDebugLogging(debuggingEnabled);

      
        Log.d(TAG, "Starting setup.");
        // Ends any operation the helper reports as running before setup starts.
        if (mHelper.isAsyncInProgress()){
        	mHelper.flagEndAsync();
        }
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.i(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;
                Log.d(TAG, "Setup successful. Querying inventory.");
                
            	// Sent before the inventory query starts, so Unity hears "ready" ahead of any
            	// owned-item callbacks.
            	UnityPlayer.UnitySendMessage(unityObject, "_GPiapRequestReady","");
                mHelper.queryInventoryAsync(mGotInventoryListener); 
            }
        });
    }        
        
    public final static void CheckSavedInventory(String product){
    	
        // Replies on the purchase callback with the owned SKU, or with "notOwned" when the saved
        // inventory has no purchase for it.
        Purchase _purchase = savedInventory.getPurchase(product);
        if(_purchase != null){
        	Log.d(TAG, "Item Owned.");
        	String _sku = _purchase.getSku();
        	SendUnityMessage(_sku);
        }
        else{
        	Log.d(TAG, "Item not Owned.");
        	SendUnityMessage("notOwned");
        }
    }

    
    public final static void FetchPrices(Activity act, String products, String callback)
    {
    	unityPriceMethod = callback;
    			
        // Products come as one string joined by "<>", e.g. "gold<>gems" becomes ["gold", "gems"].
        final String[] parts = products.split("<>");
        
        // Kept because the price listener reads the list later, after this call has returned.
        _itemsOnSale = parts.clone();
        
        act.runOnUiThread(new Runnable()
        {
        	public void run()
        	{	 
                // Passing true asks for SKU details along with ownership, which is where prices
                // come from.
                mHelper.queryInventoryAsync(true, Arrays.asList(parts), mGotPricesListener);
        	}
        });
    }	
 
    public final static void StartPurchase(Activity act, String product){
        
        Log.d(TAG, "Launching purchase flow for "+product);

        // developer payload sent along with the purchase
       final String payload = "";

        //for use in Activity Result.  Verify the purchases we get back against what we released
        currentPurchaseSku = product;	
        
        handlingPurchase = true;
        // The outcome returns through onActivityResult, then the helper, then
        // mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(act, product, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    public static void StartConsume()
    {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {

            public void run()
            {
                // Checked when the Runnable runs; with no recorded purchase nothing is consumed
                // and Unity gets no reply.
                if(purchaseToConsume != null)
                {
                mHelper.consumeAsync(purchaseToConsume, mConsumeFinishedListener);
                }
            }
        }); 
    }

    //Handle Activity Result, purchase related results go to the billing helper, share results are reported to unity.
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){

    	Log.d(TAG, "ACTIVITY RESULT CALLED.");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final boolean activityIsPurchaseRelated;

                    // Only RESULT_OK results reach the helper; any other result is treated as not
                    // purchase related, so the purchase listener is not called from this path.
                    if (resultCode == RESULT_OK){
                        activityIsPurchaseRelated = mHelper.handleActivityResult(requestCode, resultCode, data);
                    }
                    else{
                        activityIsPurchaseRelated = false;
                    }
                    if (activityIsPurchaseRelated) {

                        //do nothing, the purchase finished listener handles it
                        Log.d(TAG, "ACTIVITY RESULT, PURCHASE RELATED.");
                    } else {
                        
                    	Log.d(TAG, "ACTIVITY RESULT IS NOT PURCHASE RELATED.");
                        
                        // request code of the share intent
                        if(requestCode == 2080){
           
                            Log.d(TAG, "ACTIVITY RESULT is from share intent.");
                            
                            // Only a successful share is reported; any other outcome sends nothing
                            // to Unity.
                            if(resultCode == RESULT_OK) UnityPlayer.UnitySendMessage(unityObject, "_SocialShareCallback","success");
                        }
                    }
                }
            }); 
        // The superclass also receives every result, whether purchase related or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //BILLING HELPEr METHODS / LISTENERS
    ///------------------------------------------------
	
	 // Listener that's called when we finish querying the items and subscriptions we own
    public static  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.i(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful."); 
                        
            //Set deets picked up from server to local saved inventory *********
            savedInventory = inventory; 
         	
     		// Each owned SKU goes out as its own GetOwnedItemCallback message; if nothing is
     		// owned, nothing is sent.
     		List<String> list = inventory.getAllOwnedSkus();
         	for(int i = 0; i < list.size(); i++){
         		NerdAndroidIAP.SendUnityMessageInventory(list.get(i));
         	}
        }
    };

    // Listener that's called when we have gotten our prices for the items we've queried
    public static  IabHelper.QueryInventoryFinishedListener mGotPricesListener = new IabHelper.QueryInventoryFinishedListener(){
        public void onQueryInventoryFinished(IabResult result, Inventory inventory){
            Log.d(TAG, "Query Prices finished.");

            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.i(TAG, "Failed to query prices: " + result);
                return;
            }
            else{
                // A null inventory with a successful result sends no prices at all.
                if(inventory != null)
                {
                    Log.d(TAG, "Query prices was successful."); 

                    //send the prices to unity

                    for(int i = 0; i < _itemsOnSale.length;i++){
                        Log.d(TAG, "----------------------------");
                        Log.d(TAG, _itemsOnSale[i] + " is on sale");
                    }

                    Log.d(TAG, "----------**********-------------");

                    // SKUs without details are skipped, so Unity gets prices only for the SKUs
                    // that were found.
                    for(int i = 0; i < _itemsOnSale.length; i++){
                        Log.d(TAG, "APP NEEDS TO BE published TO alpha or Beta  BEFORE IABS SHOW UP AS NON NULL(crashes app)");
                        SkuDetails deets = inventory.getSkuDetails(_itemsOnSale[i]);
                        Log.d(TAG, "got deets");
                        if(deets != null){
                            String price = deets.getPrice();
                            Log.d(TAG, price);
                            NerdAndroidIAP.SendUnityMessagePrice(_itemsOnSale[i], price);
                        }
                    }
                }
                else{
                	Log.d(TAG, "------------INVENTORY SEEMS EMPTY----------------");
                }
            }
        }
    };

    //unity callbacks
    ///--------------------------------------------------

    public static void SendUnityMessage(String purchase){
        Log.i(TAG, "Returning purchase "+purchase+" to unity");
        // This one callback carries either a SKU or the words "failed" or "notOwned", so the Unity
        // side has to tell SKUs apart from those words.
        UnityPlayer.UnitySendMessage(unityObject, "GetPurchaseCallback", purchase);
    }
    
    public static void SendUnityMessageInventory(String item){
        Log.i(TAG, "Returning owned Item");
        UnityPlayer.UnitySendMessage(unityObject, "GetOwnedItemCallback", item);
    }

    public static void SendUnityMessagePrice(String sku, String price){
        Log.i(TAG, "Returning price to unity");

        String del = "<>";
        // Uses the same "<>" delimiter as the FetchPrices input, e.g. sku "gold" and price "$0.99"
        // become "gold<>$0.99".
        String outgoing = sku+del+price;

        UnityPlayer.UnitySendMessage(unityObject, "GetPricesCallback", outgoing);
    }    

    //PURCHASE HELPER METHODS
    //----------------------------------------------------------

    // Callback for when a purchase is finished
    public static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
               
                String msg = result.getMessage();
                Log.d(TAG, "result msg "+msg);
                
                // an already owned item counts as purchased
                if(msg.equals("Unable to buy item (response: 7:Item Already Owned)")){
                    NerdAndroidIAP.SendUnityMessage(currentPurchaseSku);
                }
                else{
                    NerdAndroidIAP.SendUnityMessage("failed");
                }
                
                return;
            }
            else {
            
                Log.d(TAG, "Purchase successful.");

                //send the identifier back
                String _sku = purchase.getSku();

                // The SKU goes to Unity before the purchase is stored for a later consume.
                SendUnityMessage(_sku);

                Log.d(TAG, "Item type?: " + purchase.getItemType());

                //consumed later when StartConsume is called
                purchaseToConsume = purchase;
            }
        }
    }; 

     //Verifies the developer payload of a purchase; currently accepts every purchase
    public static boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {			
                    // The consume outcome is only logged; Unity receives nothing.
                    Log.d(TAG, "Consumed?: " + result.getMessage());
                }
            };

    //debugging
    ///---------------------------------
    

    //this is sendmessaged out on plugin activation
    public final static void GetHardwareModelInfo(){

        Log.d("NerdPrimePlugin", "If this method isnt returning, double check gameobject name");

        String model = Build.MODEL;
        // Sent to a fixed object name, so Unity needs a GameObject with exactly that name to
        // receive the model.
        UnityPlayer.UnitySendMessage("NerdPrimePlugin", "_GetDeviceModelCallback", model);
    }
}

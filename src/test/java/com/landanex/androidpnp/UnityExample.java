/*
 * Each call prints the call's name, the new log lines under the three tags Unity's side reads, and
 * every activity started since the last call. The store sells gems_100 and no_ads, so gold_bar
 * shows the unsold path.
 */
package com.landanex.androidpnp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.Landanex.NerdAndroidPlugin.NerdAndroidPlugin;
import com.Landanex.NerdAndroidPlugin.NerdDebug;
import com.Landanex.NerdAndroidPlugin.Social;
import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Base64;
import java.util.List;

// Plays Unity's part, not a test: Android launches the plug-in's activity from the manifest, and the
// game's scripts call the plug-in. Prints what Unity receives. Run: mvn -q test -Dtest=UnityExample
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Index in the shared log of the first line not yet printed.
     */
    int seen = 0;

    // runs one call of the game's and prints what the plug-in sent to Unity, logged to Unity or opened
    void call(String what, Runnable call) {
        System.out.println("> " + what);
        call.run();
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(seen, ShadowLog.getLogs().size())) {
            // Lines under any other tag are skipped.
            if (List.of("UnitySendMessage", "Unity", "info").contains(item.tag)) System.out.println("    " + item.tag + ": " + item.msg);
        }
        // Advanced after printing so the next call shows only its own lines.
        seen = ShadowLog.getLogs().size();
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // no intent is printed twice.
        for (Intent opened; (opened = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()) != null; ) {
            System.out.println("    opened: " + opened);
        }
    }

    @Test
    public void run() throws Exception {
        // the store's console: the products on sale
        InAppBillingService.addProduct("gems_100", "$0.99");
        InAppBillingService.addProduct("no_ads", "$2.99");

        Activity activity = NerdAndroidIAPTest.launch();
        // Registers Unity's current activity as the plug-in's, as Unity's side does, before the
        // social calls.
        new NerdAndroidPlugin(UnityPlayer.currentActivity);
        // Only the public half is kept, so no purchase signature can verify against it and no
        // purchase completes here.
        String appPublicKey = Base64.getEncoder().encodeToString(NerdAndroidIAPTest.newKeyPair().getPublic().getEncoded());

        call("InitiatePlugin", () -> NerdAndroidIAP.InitiatePlugin(activity, appPublicKey, true, "IAPManager", "ExampleGame"));
        call("GetHardwareModelInfo", () -> NerdAndroidIAP.GetHardwareModelInfo());
        // gold_bar is not on sale, so only two prices are expected back.
        call("FetchPrices gems_100<>no_ads<>gold_bar", () -> NerdAndroidIAP.FetchPrices(activity, "gems_100<>no_ads<>gold_bar", "GetPricesCallback"));
        call("CheckSavedInventory no_ads", () -> NerdAndroidIAP.CheckSavedInventory("no_ads"));
        call("StartPurchase gems_100 (the store's screen opens; nobody pays here)", () -> NerdAndroidIAP.StartPurchase(activity, "gems_100"));
        call("StartPurchase gold_bar", () -> NerdAndroidIAP.StartPurchase(activity, "gold_bar"));
        call("StartConsume", () -> NerdAndroidIAP.StartConsume());
        call("share, returning RESULT_OK", () -> {
            Intent share = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain"), "Share");
            // 2080 is the request code the tests expect to be reported as a share.
            activity.startActivityForResult(share, 2080);
            shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        });
        call("OpenNerdSocialPage Facebook", () -> Social.OpenNerdSocialPage("Facebook"));
        call("OpenNerdSocialPage myspace", () -> Social.OpenNerdSocialPage("myspace"));
        call("NerdDebug.Log", () -> NerdDebug.Log("hello from the game"));

        // getContext is read after this activity has been created, as the test for it does.
        call("Android starts AndroidPnP", () -> Robolectric.buildActivity(AndroidPnP.class).setup());
        System.out.println("    getContext: " + AndroidPnP.getContext());
        call("ThisWasAtest order", () -> AndroidPnP.ThisWasAtest("order"));
        call("SendUnityMessage", () -> AndroidPnP.SendUnityMessage("GameManager", "OnNativeMessage", "hello"));
    }
}

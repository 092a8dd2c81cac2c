/*
 * Drives NerdAndroidIAP against the billing service with two products on sale, reading what Unity
 * would receive from the UnitySendMessage log. Purchases are made as the paying user with pay:
 * developerKey's public half is the key handed to InitiatePlugin, so its signatures verify, while
 * otherKey's do not. Each test starts from a reset store and a freshly launched launcher activity.
 */
package com.landanex.androidpnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NerdAndroidIAPTest {

    static final KeyPair developerKey = newKeyPair();
    static final KeyPair otherKey = newKeyPair();

    Activity activity;

    @Before
    public void setUp() throws Exception {
        // The service keeps products and purchases in static maps, which would otherwise carry
        // over from earlier tests.
        InAppBillingService.reset();
        InAppBillingService.addProduct("gems", "$0.99");
        InAppBillingService.addProduct("coins", "$1.99");
        activity = launch();
    }

    // Android starts the manifest's launcher activity
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the manifest's launch intent, so the test checks whatever the
        // manifest declares as launcher.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void initiate() {
        String publicKey = Base64.getEncoder().encodeToString(developerKey.getPublic().getEncoded());
        // Messages are expected on the object named by the fourth argument, IAP.
        NerdAndroidIAP.InitiatePlugin(RuntimeEnvironment.getApplication(), publicKey, true, "IAP", "Test");
    }

    // what Unity's objects received, in order
    static List<String> sent() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static String lastSent() {
        List<String> sent = sent();
        return sent.get(sent.size() - 1);
    }

    // the user pays on the store's purchase screen; the store signs with the given key
    Intent pay(KeyPair key) throws Exception {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase flow must have started the store's screen for result with RC_REQUEST;
        // receiveResult then delivers the paid result to the activity's onActivityResult with that
        // code.
        assertEquals(NerdAndroidIAP.RC_REQUEST, screen.requestCode);
        Intent result = InAppBillingService.pay(screen.intent, key.getPrivate());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void launcherIsUnitysActivity() {
        assertSame(NerdAndroidIAP.class, activity.getClass());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void initiateSendsModelReadyAndVerifiedOwnedItems() throws Exception {
        // Both items are owned at the store, but only the one signed with developerKey survives
        // verification, so coins is never reported.
        InAppBillingService.pay(InAppBillingService.getBuyIntent("gems", ""), developerKey.getPrivate());
        InAppBillingService.pay(InAppBillingService.getBuyIntent("coins", ""), otherKey.getPrivate());
        initiate();
        // Order matters: device model first, then the ready message with an empty payload, then
        // one message per verified owned item.
        assertEquals(List.of("NerdPrimePlugin._GetDeviceModelCallback: " + Build.MODEL, "IAP._GPiapRequestReady: ",
                "IAP.GetOwnedItemCallback: gems"), sent());

        NerdAndroidIAP.CheckSavedInventory("gems");
        assertEquals("IAP.GetPurchaseCallback: gems", lastSent());
        NerdAndroidIAP.CheckSavedInventory("coins");
        // coins is owned at the store yet absent from the plug-in's inventory, so it reads as
        // notOwned.
        assertEquals("IAP.GetPurchaseCallback: notOwned", lastSent());
    }

    @Test
    public void fetchPricesSendsThoseTheStoreSells() {
        initiate();
        int before = sent().size();
        // The SKUs are joined with <>; unknown has no price and is skipped, and the rest keep
        // their order.
        NerdAndroidIAP.FetchPrices(activity, "gems<>unknown<>coins", "GetPricesCallback");
        assertEquals(List.of("IAP.GetPricesCallback: gems<>$0.99", "IAP.GetPricesCallback: coins<>$1.99"),
                sent().subList(before, sent().size()));
    }

    @Test
    public void purchaseSendsSkuAndConsumeMakesItBuyableAgain() throws Exception {
        initiate();
        NerdAndroidIAP.StartPurchase(activity, "gems");
        pay(developerKey);
        assertEquals("IAP.GetPurchaseCallback: gems", lastSent());

        // owned: the store refuses at once, and the plug-in counts it as bought
        NerdAndroidIAP.StartPurchase(activity, "gems");
        // No screen opens because the store answers item-already-owned.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("IAP.GetPurchaseCallback: gems", lastSent());

        // StartConsume must release gems at the store: otherwise the next purchase opens no screen
        // and pay finds none.
        NerdAndroidIAP.StartConsume();
        NerdAndroidIAP.StartPurchase(activity, "gems");
        pay(developerKey);
        assertEquals("IAP.GetPurchaseCallback: gems", lastSent());
    }

    @Test
    public void unknownItemAndForeignSignatureFail() throws Exception {
        initiate();
        NerdAndroidIAP.StartPurchase(activity, "unknown");
        // The store answers item-unavailable for a product not on sale, so no screen opens.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("IAP.GetPurchaseCallback: failed", lastSent());

        NerdAndroidIAP.StartPurchase(activity, "coins");
        // Signed with the wrong key, the paid result fails verification and the purchase is
        // reported failed.
        pay(otherKey);
        assertEquals("IAP.GetPurchaseCallback: failed", lastSent());
    }

    @Test
    public void shareResultIsReported() {
        initiate();
        Intent share = new Intent(Intent.ACTION_SEND);
        // Request code 2080 with RESULT_OK and no data is expected to be reported as a successful
        // share.
        activity.startActivityForResult(share, 2080);
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals("IAP._SocialShareCallback: success", lastSent());
    }
}

/*
 * Checks the social and debug helpers against an activity started as the plug-in's IAP activity.
 * The social test expects the named service's app to open as a new task when its package is
 * installed, its web page with no flags when not, and nothing at all for an unknown name.
 */
package com.Landanex.NerdAndroidPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.landanex.androidpnp.NerdAndroidIAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NerdAndroidPluginTest {

    @Test
    public void socialPageOpensInAppWhenInstalledElseInBrowser() {
        Activity activity = Robolectric.buildActivity(NerdAndroidIAP.class).setup().get();
        // Registers the activity as NerdAndroidPlugin.instance before any social call; the started
        // intents are then read back from this activity.
        new NerdAndroidPlugin(activity);
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(activity.getPackageManager()).installPackage(instagram);

        Social.OpenNerdSocialPage("Instagram");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("instagram://user?username=ExampleStudio", app.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, app.getFlags());

        // Upper case is expected to match too, and with no app installed the page opens in the
        // browser.
        Social.OpenNerdSocialPage("TWITTER");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://twitter.com/examplestudio", browser.getDataString());
        assertEquals(0, browser.getFlags());

        Social.OpenNerdSocialPage("myspace");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void debugLogGoesToUnityTag() {
        // An int argument is expected to be logged as text after the prefix.
        NerdDebug.Log(42);
        assertEquals("Native Java: 42", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}

/*
 * Starts AndroidPnP and expects one view under its content root and getContext to return the
 * application context. ThisWasAtest is expected to log under the info tag, and SendUnityMessage to
 * reach UnityPlayer.UnitySendMessage, whose log line reads object.method: message.
 */
package com.landanex.androidpnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPnPTest {

    @Test
    public void showsLayoutKeepsContextAndForwardsToUnity() {
        AndroidPnP activity = Robolectric.buildActivity(AndroidPnP.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertSame(activity.getApplicationContext(), AndroidPnP.getContext());

        AndroidPnP.ThisWasAtest("order");
        assertEquals("Android order!!!", ShadowLog.getLogsForTag("info").get(0).msg);
        AndroidPnP.SendUnityMessage("Game", "OnNative", "hello");
        assertEquals("Game.OnNative: hello", ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
    }
}

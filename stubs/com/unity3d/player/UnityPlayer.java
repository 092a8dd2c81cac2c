// Stand-in for the Unity engine's player, not the engine itself: only what this plug-in uses.
// UnitySendMessage logs under its own tag what the game's object would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
    }
}

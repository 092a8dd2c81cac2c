/*
 * Writes a message to the Android debug log under the "Unity" tag, prefixed "Native Java: ".
 */
package com.Landanex.NerdAndroidPlugin;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class NerdDebug extends UnityPlayerActivity
{
    public static void Log(Object o)
    {
        String output = "Native Java: " + o.toString();
        Log.d("Unity", output);
    }
}

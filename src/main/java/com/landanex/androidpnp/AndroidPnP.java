/*
 * Keeps the application context in a static field once onCreate has run, so static methods called
 * from Unity can reach it. It also logs a test line and forwards a string message to a named Unity
 * object through UnitySendMessage.
 */
package com.landanex.androidpnp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidPnP extends UnityPlayerActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_pn_p);
        
        // Stays null until onCreate runs, so getContext called earlier returns null.
        sContext = getApplicationContext();
    }
    
	private static Context sContext;
		
	public static Context getContext() {
		return sContext;
	}
	
	public static void ThisWasAtest(String order) {
		Log.i("info", "Android "+order+"!!!");
	}
	
	public static void SendUnityMessage(String objName, String methodName, String msg){
		UnityPlayer.UnitySendMessage(objName, methodName, msg);
	}

    
    
}

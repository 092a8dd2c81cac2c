package com.Landanex.NerdAndroidPlugin;

import android.app.Activity;

public class NerdAndroidPlugin {

    public static NerdAndroidPlugin instance;
    public Activity currentActivity;

    // Unity's side creates the plug-in with its current activity.
    public NerdAndroidPlugin(Activity activity) {
        currentActivity = activity;
        instance = this;
    }
}

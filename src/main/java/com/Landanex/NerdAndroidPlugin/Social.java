/*
 * Opens one of three social pages for a platform name, using the installed app when there is one
 * and the web page otherwise. The switch picks a package name, an app URI and a web URL; an
 * unknown name is only logged and nothing opens. Both the package lookup and the launch use the
 * activity held by NerdAndroidPlugin.instance.
 */
package com.Landanex.NerdAndroidPlugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Social {
    public static void OpenNerdSocialPage(String platform) {

        PackageManager pm = NerdAndroidPlugin.instance.currentActivity.getPackageManager();

        String packageName = "";
        String appUri = "";
        String browserUrl = "";

        // Matching ignores letter case, so "Twitter" and "TWITTER" both choose the twitter case; a
        // null platform throws here, before any check.
        switch(platform.toLowerCase()){
            case "facebook":
                packageName = "com.facebook.katana";
                appUri = "fb://page/1000000000000000";
                browserUrl = "https://www.facebook.com/examplestudio/";
                break;
            case "instagram":
                packageName = "com.instagram.android";
                appUri = "instagram://user?username=ExampleStudio";
                browserUrl = "https://www.instagram.com/examplestudio/";
                break;
            case "twitter":
                packageName = "com.twitter.android";
                appUri = "twitter://user?user_id=1000000000";
                browserUrl = "https://twitter.com/examplestudio";
                break;
        }

        // if packageName is still "" then we do not recognise the app name..
        if(packageName == "")
        {
            NerdDebug.Log("\"" + platform + "\" is not supported, is the app name mis-spelt?");
            return;
        }

        // launch the app...
        Intent intent;
        try
        {
            NerdDebug.Log("Attempting to find package " + packageName);
            // The result is unused: this call matters only because it throws when the package is
            // missing, which sends control to the browser fallback.
            pm.getPackageInfo(packageName, 0);

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        catch (Exception e)
        {
            NerdDebug.Log(platform + " is not installed, opening page in browser");
            Uri uri = Uri.parse(browserUrl);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        NerdDebug.Log("Opening ExampleStudio's " + platform + " page");
        NerdAndroidPlugin.instance.currentActivity.startActivity(intent);
    }
}

/*
 * Static helpers tied to Unity's current activity: one turns on VR mode for that activity, the
 * other checks whether a package is installed.
 */
package com.meltatia.webview;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.vr.ndk.base.AndroidCompat;
import com.unity3d.player.UnityPlayer;

public class Utils {

    public static void enableVr() {
        AndroidCompat.setVrModeEnabled(UnityPlayer.currentActivity, true);
    }

    /**
     * A package counts as installed when getPackageInfo succeeds; NameNotFoundException maps to
     * false.
     */
    public static boolean isAppInstalled(String packageName) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        boolean isInstalled;
        try {
            pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }
}

// Stand-in for the Google VR SDK's AndroidCompat. A headset's VR mode has no device here, so this
// only logs the request.
package com.google.vr.ndk.base;

import android.app.Activity;
import android.util.Log;

public class AndroidCompat {

    public static boolean setVrModeEnabled(Activity activity, boolean enabled) {
        Log.i("AndroidCompat", "VR mode " + (enabled ? "enabled" : "disabled") + " for " + activity.getClass().getSimpleName());
        return true;
    }
}

/*
 * Disables one view inside the Daydream layout of Unity's current activity. It searches the
 * window's view tree depth-first for the first GvrLayout, then searches under that layout for the
 * first view whose toString contains "cyt" and disables it. Either search finding nothing only
 * logs a warning.
 */
package com.meltatia.webview;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.vr.ndk.base.GvrLayout;
import com.unity3d.player.UnityPlayer;

public class GvrLayoutHelper {

    private static final String TAG = "GvrLayoutHelper";

    public static void disableDaydreamViewerMovement() {
        View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
        View rootView = decorView.getRootView();
        // Assumes the window's root view is a ViewGroup; the root itself is never tested as a
        // GvrLayout, only its descendants.
        GvrLayout gvrLayout = findGvrLayout((ViewGroup)rootView);
        if (gvrLayout == null) {
            Log.w(TAG, "No GvrLayout found.");
            return;
        }
        boolean disabled = disableMovementView(gvrLayout);
        if (!disabled) {
            Log.w(TAG, "No Daydream viewer movement view found.");
        }
    }

    /**
     * Pre-order depth-first search: each child is tested before its subtree, and the first match
     * ends the whole search; null means no GvrLayout anywhere below.
     */
    private static GvrLayout findGvrLayout(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof GvrLayout) {
                return (GvrLayout)childView;
            }
            if (childView instanceof ViewGroup) {
                ViewGroup childViewGroup = (ViewGroup)childView;
                GvrLayout gvrLayout = findGvrLayout(childViewGroup);
                if(gvrLayout != null) {
                    return gvrLayout;
                }
            }
        }
        return null;
    }

    /**
     * Same traversal as findGvrLayout; only the first matching view is disabled, and a true result
     * stops every level of the recursion.
     */
    private static boolean disableMovementView(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView.toString().contains("cyt")) {
                childView.setEnabled(false);
                return true;
            }
            if (childView instanceof ViewGroup) {
                ViewGroup childViewGroup = (ViewGroup)childView;
                boolean disabled = disableMovementView(childViewGroup);
                if (disabled) {
                    return true;
                }
            }
        }
        return false;
    }
}

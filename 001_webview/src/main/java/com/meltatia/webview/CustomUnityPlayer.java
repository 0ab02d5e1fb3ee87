package com.meltatia.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.PointerIcon;

import com.unity3d.player.UnityPlayer;

// Uses a transparent 1x1 bitmap as the pointer icon, which hides the pointer.
public class CustomUnityPlayer extends UnityPlayer {

    public CustomUnityPlayer(Context context) {
        super(context);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        // A new icon is built on every call. The hotspot is the bitmap's only pixel.
        return PointerIcon.create(_transparentBitmap, 0, 0);
    }

    /**
     * A freshly created ARGB_8888 bitmap has all pixels fully transparent.
     */
    private Bitmap _transparentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
}

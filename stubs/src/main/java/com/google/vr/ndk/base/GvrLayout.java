// Stand-in for the Google VR SDK's GvrLayout, the layout that a headset's VR view sits in.
package com.google.vr.ndk.base;

import android.content.Context;
import android.widget.FrameLayout;

public class GvrLayout extends FrameLayout {

    public GvrLayout(Context context) {
        super(context);
    }
}

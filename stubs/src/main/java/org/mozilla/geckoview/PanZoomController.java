// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.util.Log;
import android.view.MotionEvent;

public class PanZoomController {

    public static final int SCROLL_BEHAVIOR_AUTO = 1;

    public void setScrollFactor(float factor) {
    }

    public void onTouchEvent(MotionEvent event) {
        log("onTouchEvent", event);
    }

    public void onMouseEvent(MotionEvent event) {
        log("onMouseEvent", event);
    }

    public void onMotionEvent(MotionEvent event) {
        log("onMotionEvent", event);
    }

    public void scrollBy(ScreenLength width, ScreenLength height, int behavior) {
        Log.i("GeckoView", "PanZoomController.scrollBy " + width + " " + height);
    }

    private static void log(String method, MotionEvent event) {
        StringBuilder pointers = new StringBuilder();
        for (int i = 0; i < event.getPointerCount(); i++) {
            pointers.append(String.format(" %d:(%d,%d)", event.getPointerId(i), (int) event.getX(i), (int) event.getY(i)));
        }
        Log.i("GeckoView", String.format("PanZoomController.%s action %d buttons %d scroll (%d,%d)%s", method, event.getAction(), event.getButtonState(),
            (int) event.getAxisValue(MotionEvent.AXIS_HSCROLL), (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL), pointers));
    }
}

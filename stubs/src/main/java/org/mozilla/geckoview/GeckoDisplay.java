// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

/**
 * Keeps the surface and size that it is given. Nothing is drawn, so a capture is blank.
 */
public class GeckoDisplay {

    private Surface surface;
    private int width;
    private int height;

    public void surfaceChanged(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        Log.i("GeckoView", "GeckoDisplay.surfaceChanged " + width + "x" + height);
    }

    public void surfaceDestroyed() {
        surface = null;
        Log.i("GeckoView", "GeckoDisplay.surfaceDestroyed");
    }

    public GeckoResult<Bitmap> capturePixels() {
        GeckoResult<Bitmap> result = new GeckoResult<>();
        if (surface == null || width <= 0 || height <= 0) {
            result.completeExceptionally(new IllegalStateException("No surface to capture"));
        } else {
            result.complete(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }
        return result;
    }
}

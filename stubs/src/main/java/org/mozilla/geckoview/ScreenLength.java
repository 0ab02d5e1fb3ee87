// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

public class ScreenLength {

    private final double pixels;

    private ScreenLength(double pixels) {
        this.pixels = pixels;
    }

    public static ScreenLength fromPixels(double pixels) {
        return new ScreenLength(pixels);
    }

    @Override
    public String toString() {
        return pixels + "px";
    }
}

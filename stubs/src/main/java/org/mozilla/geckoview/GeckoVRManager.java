// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.util.Log;

public class GeckoVRManager {

    public static void setExternalContext(long externalContext) {
        Log.i("GeckoView", "GeckoVRManager.setExternalContext " + externalContext);
    }
}

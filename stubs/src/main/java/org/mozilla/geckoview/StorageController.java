// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.util.Log;

public class StorageController {

    public static class ClearFlags {
        public static final long ALL = 0xFFFF;
    }

    public GeckoResult<Void> clearData(long flags) {
        Log.i("GeckoView", "StorageController.clearData " + flags);
        return GeckoResult.fromValue(null);
    }
}

// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class GeckoRuntime {

    static final String ASSETS_PREFIX = "resource://android/assets/";

    private final Context context;
    private final GeckoRuntimeSettings settings;
    private final StorageController storageController = new StorageController();
    private final WebExtensionController webExtensionController = new WebExtensionController();

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        Log.i("GeckoView", "GeckoRuntime.create " + settings);
        return new GeckoRuntime(context, settings);
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public StorageController getStorageController() {
        return storageController;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    Context getContext() {
        return context;
    }

    /**
     * Installs built-in extensions from the app's assets: a folder with a manifest.json.
     */
    public class WebExtensionController {

        public GeckoResult<WebExtension> installBuiltIn(String uri) {
            GeckoResult<WebExtension> result = new GeckoResult<>();
            String folder = uri.startsWith(ASSETS_PREFIX) ? uri.substring(ASSETS_PREFIX.length()) : null;
            if (folder == null) {
                result.completeExceptionally(new IllegalArgumentException("Not a built-in extension URI: " + uri));
                return result;
            }
            String manifestPath = folder.endsWith("/") ? folder + "manifest.json" : folder + "/manifest.json";
            try (InputStream manifest = context.getAssets().open(manifestPath)) {
                Log.i("GeckoView", "WebExtension installed from " + uri);
                result.complete(new WebExtension());
            } catch (IOException e) {
                result.completeExceptionally(e);
            }
            return result;
        }

        public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
            // The id is ignored, and every call opens the manifest and installs again. GeckoView's
            // ensureBuiltIn skips the install when an extension with that id and version is
            // already installed.
            return installBuiltIn(uri);
        }
    }
}

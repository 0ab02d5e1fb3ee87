// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.util.Log;

import java.util.TreeMap;

public class GeckoRuntimeSettings {

    private final TreeMap<String, Object> values = new TreeMap<>();

    public static class Builder {

        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder consoleOutput(boolean enabled) {
            return set("consoleOutput", enabled);
        }

        public Builder debugLogging(boolean enabled) {
            return set("debugLogging", enabled);
        }

        public Builder enterpriseRootsEnabled(boolean enabled) {
            return set("enterpriseRoots", enabled);
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            return set("remoteDebugging", enabled);
        }

        public Builder configFilePath(String path) {
            return set("configFilePath", path);
        }

        public Builder displayDensityOverride(float density) {
            return set("displayDensityOverride", density);
        }

        public Builder aboutConfigEnabled(boolean enabled) {
            return set("aboutConfig", enabled);
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }

        private Builder set(String name, Object value) {
            settings.values.put(name, value);
            return this;
        }
    }

    public void setConsoleOutputEnabled(boolean enabled) {
        set("consoleOutput", enabled);
    }

    public void setEnterpriseRootsEnabled(boolean enabled) {
        set("enterpriseRoots", enabled);
    }

    public void setRemoteDebuggingEnabled(boolean enabled) {
        set("remoteDebugging", enabled);
    }

    @Override
    public String toString() {
        return values.toString();
    }

    /**
     * The values are only kept for toString and logging. GeckoView applies these settings to its
     * running engine.
     */
    private void set(String name, Object value) {
        values.put(name, value);
        Log.i("GeckoView", "GeckoRuntimeSettings " + this);
    }
}

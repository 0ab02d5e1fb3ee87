// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.util.Log;

public class GeckoSessionSettings {

    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;

    private boolean privateMode;
    private int userAgentMode;
    private String userAgentOverride;
    private boolean suspendMediaWhenInactive;

    public static class Builder {

        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder usePrivateMode(boolean enabled) {
            settings.privateMode = enabled;
            return this;
        }

        public Builder userAgentMode(int mode) {
            settings.userAgentMode = mode;
            return this;
        }

        public Builder userAgentOverride(String userAgent) {
            settings.userAgentOverride = userAgent;
            return this;
        }

        public Builder suspendMediaWhenInactive(boolean enabled) {
            settings.suspendMediaWhenInactive = enabled;
            return this;
        }

        public GeckoSessionSettings build() {
            return settings;
        }
    }

    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
        Log.i("GeckoView", "GeckoSessionSettings " + this);
    }

    public void setUserAgentOverride(String userAgent) {
        userAgentOverride = userAgent;
        Log.i("GeckoView", "GeckoSessionSettings " + this);
    }

    @Override
    public String toString() {
        return "privateMode=" + privateMode + " userAgentMode=" + userAgentMode + " userAgentOverride=" + userAgentOverride + " suspendMediaWhenInactive=" + suspendMediaWhenInactive;
    }
}

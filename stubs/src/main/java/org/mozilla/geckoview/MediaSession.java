// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.util.Log;

public class MediaSession {

    private final boolean active;

    public MediaSession(boolean active) {
        this.active = active;
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {}
        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {}
        default void onPause(GeckoSession session, MediaSession mediaSession) {}
    }

    public boolean isActive() {
        return active;
    }

    public void muteAudio(boolean mute) {
        Log.i("GeckoView", "MediaSession.muteAudio " + mute);
    }
}

// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.util.Log;

import org.json.JSONObject;

public class WebExtension {

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}
        default void onDisconnect(Port port) {}
    }

    public static class MessageSender {

        private final boolean topLevel;

        public MessageSender(boolean topLevel) {
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() {
            return topLevel;
        }
    }

    /**
     * The connection that the extension's script in a page opens to the app.
     */
    public static class Port {

        public final MessageSender sender;
        PortDelegate delegate;

        public Port(MessageSender sender) {
            this.sender = sender;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public void postMessage(JSONObject message) {
            Log.i("GeckoView", "Port.postMessage " + message);
        }
    }

    /**
     * A session's side of the extensions: the delegate that the pages' ports connect to.
     */
    public static class SessionController {

        MessageDelegate messageDelegate;
        private Port port;

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            messageDelegate = delegate;
        }

        void connectTopLevelPort() {
            if (messageDelegate == null) {
                return;
            }
            if (port != null && port.delegate != null) {
                port.delegate.onDisconnect(port);
            }
            port = new Port(new MessageSender(true));
            messageDelegate.onConnect(port);
        }
    }
}

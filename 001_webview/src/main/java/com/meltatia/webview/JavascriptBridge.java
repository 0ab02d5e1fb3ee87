/*
 * Object handed to page JavaScript: postMessage forwards each message string to the handler, and
 * log writes it to logcat under the WebViewBridge tag; name is only stored here.
 */
package com.meltatia.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavascriptBridge {

    public JavascriptBridge(String name, BridgeMessageHandler handler) {
        this.name = name;
        this.handler = handler;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void postMessage(String message) {
        handler.handleBridgeMessage(message);
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i("WebViewBridge", message);
    }

    String name;
    BridgeMessageHandler handler;
}

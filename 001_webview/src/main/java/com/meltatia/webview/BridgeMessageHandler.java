/*
 * Receives each message string that JavascriptBridge forwards from page JavaScript.
 */
package com.meltatia.webview;

public interface BridgeMessageHandler {
    void handleBridgeMessage(String message);
}

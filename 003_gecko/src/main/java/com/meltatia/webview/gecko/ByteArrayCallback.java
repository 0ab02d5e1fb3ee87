/*
 * Callback that receives a ByteArrayCallbackResult wrapping the resulting bytes.
 */
package com.meltatia.webview.gecko;

public interface ByteArrayCallback {
    void callback(ByteArrayCallbackResult result);
}

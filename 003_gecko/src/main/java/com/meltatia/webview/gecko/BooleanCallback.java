/*
 * Callback that receives a single boolean result.
 */
package com.meltatia.webview.gecko;

public interface BooleanCallback {
    void callback(boolean value);
}

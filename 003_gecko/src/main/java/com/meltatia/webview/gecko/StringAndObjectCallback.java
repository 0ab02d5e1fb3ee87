package com.meltatia.webview.gecko;

/**
 * Implemented by Unity's scripts: receives a string and an object, such as a popup's URL and its
 * GeckoSession.
 */
public interface StringAndObjectCallback {
    void callback(String value, Object object);
}

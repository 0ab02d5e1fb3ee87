package com.meltatia.webview;

/**
 * Implemented by Unity's scripts: receives a string and an object, such as a popup's URL and the
 * message that its new WebView answers.
 */
public interface StringAndObjectCallback {
    void callback(String value, Object object);
}

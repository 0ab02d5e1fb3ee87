package com.meltatia.webview.gecko;

/**
 * Implemented by Unity's scripts: receives a string and the callback that answers it.
 */
public interface StringAndBooleanDelegateCallback {
    void callback(String value, BooleanCallback resultCallback);
}

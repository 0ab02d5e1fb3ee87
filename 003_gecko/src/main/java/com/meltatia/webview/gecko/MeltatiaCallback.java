/*
 * Generic callback that receives a single value of type T.
 */
package com.meltatia.webview.gecko;

public interface MeltatiaCallback<T> {
    void callback(T value);
}

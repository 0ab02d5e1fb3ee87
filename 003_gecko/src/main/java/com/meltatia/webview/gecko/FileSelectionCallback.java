package com.meltatia.webview.gecko;

/**
 * Implemented by Unity's scripts: receives the serialized file selection request, the callback
 * that continues with the selected file paths and the one that cancels.
 */
public interface FileSelectionCallback {
    void callback(String serializedRequest, MeltatiaCallback<String[]> continueCallback, BooleanCallback cancelCallback);
}

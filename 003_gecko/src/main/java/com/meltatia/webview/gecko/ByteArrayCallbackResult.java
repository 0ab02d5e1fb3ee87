package com.meltatia.webview.gecko;

/**
 * Holds the bytes that a ByteArrayCallback hands to Unity.
 */
public class ByteArrayCallbackResult {

    public final byte[] bytes;

    public ByteArrayCallbackResult(byte[] bytes) {
        this.bytes = bytes;
    }
}

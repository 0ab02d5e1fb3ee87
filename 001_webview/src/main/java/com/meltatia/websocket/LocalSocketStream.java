package com.meltatia.websocket;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a connected local socket's streams to a WebSocketClient.
 */
public class LocalSocketStream {

    private LocalSocket socket;

    public LocalSocketStream(LocalSocket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }
}

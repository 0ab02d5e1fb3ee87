/*
 * Speaks plain HTTP over the local DevTools socket that a WebView in this process exposes, whose
 * name ends in the process id. connect must run first, since every request is written to the
 * socket it opens. getPages then sends GET /json/list and passes the response body, together with
 * the same socket, to DevToolsPage.parseTargets.
 */
package com.meltatia.webview;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class DevToolsClient {

    public void connect() throws IOException {
        String pid = String.valueOf(android.os.Process.myPid());
        String socketAddress = "webview_devtools_remote_" + pid;
        // If connecting fails, the new socket is closed and the IOException is rethrown, so a
        // failed connect leaves no open socket behind.
        socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress(socketAddress));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        // Set the socket's receive and send buffer sizes to 0.5 megabytes.
        socket.setReceiveBufferSize(500000);
        socket.setSendBufferSize(500000);
    }

    public ArrayList<DevToolsPage> getPages() throws IOException, JSONException {
        HttpResponseReader reader = sendGetRequest("/json/list");
        return DevToolsPage.parseTargets(reader.getBody(), socket);
    }

    private LocalSocket socket;

    private HttpResponseReader createResponseReader() throws IOException {
        return new HttpResponseReader(socket.getInputStream());
    }

    private HttpResponseReader sendGetRequest(String path) throws IOException {
        // The request is just the request line followed by a blank line, with no headers; the
        // reader wraps the socket's input stream only after the write.
        writeBytes("GET " + path + " HTTP/1.1\r\n\r\n");
        return createResponseReader();
    }

    private void writeBytes(String value) throws IOException {
        // getBytes encodes with the platform default charset.
        socket.getOutputStream().write(value.getBytes());
    }
}

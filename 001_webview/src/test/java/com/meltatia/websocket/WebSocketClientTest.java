package com.meltatia.websocket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.meltatia.stubs.DevToolsEndpoint;
import com.meltatia.stubs.ShadowLocalSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void exchangesFramesOfEveryLengthForm() throws Exception {
        List<String> received = new ArrayList<>();
        ShadowLocalSocket.register("frames", (input, output) -> {
            String[] request = DevToolsEndpoint.readRequest(input);
            received.add(request[0]);
            output.write(("HTTP/1.1 101 Switching Protocols\r\nSec-WebSocket-Accept: " + DevToolsEndpoint.acceptKey(request[1]) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            DevToolsEndpoint.writeFrame(output, 0x1, "a".repeat(200).getBytes(StandardCharsets.UTF_8));
            DevToolsEndpoint.writeFrame(output, 0x1, "b".repeat(70000).getBytes(StandardCharsets.UTF_8));
            // The client reads in order, so the pong is out before the binary message arrives.
            DevToolsEndpoint.writeFrame(output, 0x9, "ping".getBytes(StandardCharsets.UTF_8));
            DevToolsEndpoint.writeFrame(output, 0x2, new byte[] {1, 2, 3});
            for (int i = 0; i < 5; i++) {
                DevToolsEndpoint.Frame frame = DevToolsEndpoint.readFrame(input);
                String payload = new String(frame.payload, StandardCharsets.UTF_8);
                received.add(frame.opcode + ":" + payload.length() + ":" + payload.substring(0, Math.min(4, payload.length())));
            }
            DevToolsEndpoint.writeFrame(output, 0x8, new byte[] {0x03, (byte) 0xE8, 'd', 'o', 'n', 'e'});
        });
        WebSocketClient client = connect("frames", "/devtools/page/p1");
        assertEquals("open", next());
        assertEquals("text 200 a", next());
        assertEquals("text 70000 b", next());
        assertEquals("binary [1, 2, 3]", next());
        client.send("short");
        client.send("c".repeat(300));
        client.send("d".repeat(70000));
        client.close();
        assertEquals("close 1000 done", next());
        assertEquals(List.of("GET /devtools/page/p1 HTTP/1.1", "10:4:ping", "1:5:shor", "1:300:cccc", "1:70000:dddd", "8:2:\u0003\ufffd"), received);
    }

    @Test
    public void refusesAnUpgradeWithoutAValidAccept() throws Exception {
        ShadowLocalSocket.register("refused", (input, output) -> {
            DevToolsEndpoint.readRequest(input);
            output.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        });
        ShadowLocalSocket.register("wrong-accept", (input, output) -> {
            DevToolsEndpoint.readRequest(input);
            output.write("HTTP/1.1 101 Switching Protocols\r\nSec-WebSocket-Accept: d3Jvbmc=\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        });
        connect("refused", "/");
        assertTrue(next().startsWith("error The server refused the WebSocket upgrade"));
        connect("wrong-accept", "/");
        assertEquals("error The server's Sec-WebSocket-Accept does not match the key", next());
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
    }

    private WebSocketClient connect(String name, String path) throws IOException {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(name));
        WebSocketClient client = new WebSocketClient(new LocalSocketStream(socket), path, new WebSocketClient.WebSocketClientListener() {
            public void onOpen() {
                events.add("open");
            }
            public void onMessage(String message) {
                events.add("text " + message.length() + " " + message.charAt(0));
            }
            public void onBinaryMessage(byte[] data) {
                events.add("binary " + Arrays.toString(data));
            }
            public void onClose(int code, String reason) {
                events.add("close " + code + " " + reason);
            }
            public void onError(Exception error) {
                events.add("error " + error.getMessage());
            }
        });
        client.connect();
        return client;
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }
}

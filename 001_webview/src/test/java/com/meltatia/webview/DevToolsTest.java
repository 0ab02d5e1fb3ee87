package com.meltatia.webview;

import android.app.Activity;

import com.meltatia.stubs.DevToolsEndpoint;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DevToolsTest {

    @Test
    public void drivesAPageOverTheDevToolsSocket() throws Exception {
        new CustomUnityPlayer(Robolectric.setupActivity(Activity.class));
        DevToolsEndpoint endpoint = DevToolsEndpoint.register("p1", "https://example.com/", "p2", "about:blank");
        DevToolsClient client = new DevToolsClient();
        client.connect();
        List<DevToolsPage> pages = client.getPages();
        assertEquals("https://example.com/", pages.get(0).getUrl());
        assertEquals("about:blank", pages.get(1).getUrl());

        DevToolsPage page = pages.get(0);
        CountDownLatch attached = new CountDownLatch(1);
        List<Integer> contextIds = new ArrayList<>();
        CountDownLatch contextCreated = new CountDownLatch(1);
        page.setContextCreatedListener(contextId -> {
            contextIds.add(contextId);
            contextCreated.countDown();
        });
        page.insertText("dropped before connect");
        page.connect(attached::countDown);
        assertTrue(attached.await(5, TimeUnit.SECONDS));
        assertTrue(page.isAttached());
        assertFalse(pages.get(1).isAttached());

        page.sendKeyPress("a");
        page.sendKeyPress(13, "Enter", 2, null);
        page.dispatchKeyEvent(65, "A", 0, "A", "keyDown");
        page.dispatchMouseEvent(10, 20, "mousePressed");
        page.insertText("héllo");
        page.enableRuntime();
        assertTrue(contextCreated.await(5, TimeUnit.SECONDS));
        page.evaluateScript(contextIds.get(0), "document.title");
        page.disconnect();
        for (int i = 0; i < 100 && page.isAttached(); i++) {
            Thread.sleep(20);
        }

        assertFalse(page.isAttached());
        assertEquals(List.of(1), contextIds);
        assertEquals(List.of(
            "{\"id\":2,\"method\":\"Input.dispatchKeyEvent\",\"params\":{\"type\":\"keyDown\",\"text\":\"a\"}}",
            "{\"id\":3,\"method\":\"Input.dispatchKeyEvent\",\"params\":{\"type\":\"keyUp\",\"text\":\"a\"}}",
            "{\"id\":4,\"method\":\"Input.dispatchKeyEvent\",\"params\":{\"type\":\"keyDown\",\"windowsVirtualKeyCode\":13,\"key\":\"Enter\",\"modifiers\":2}}",
            "{\"id\":5,\"method\":\"Input.dispatchKeyEvent\",\"params\":{\"type\":\"keyUp\",\"windowsVirtualKeyCode\":13,\"key\":\"Enter\",\"modifiers\":2}}",
            "{\"id\":6,\"method\":\"Input.dispatchKeyEvent\",\"params\":{\"type\":\"keyDown\",\"windowsVirtualKeyCode\":65,\"key\":\"A\",\"modifiers\":0,\"text\":\"A\"}}",
            "{\"id\":7,\"method\":\"Input.dispatchMouseEvent\",\"params\":{\"type\":\"mousePressed\",\"x\":10,\"y\":20,\"button\":\"left\",\"clickCount\":1}}",
            "{\"id\":8,\"method\":\"Input.insertText\",\"params\":{\"text\":\"héllo\"}}",
            "{\"id\":9,\"method\":\"Runtime.enable\"}",
            "{\"id\":10,\"method\":\"Runtime.evaluate\",\"params\":{\"expression\":\"document.title\",\"contextId\":1}}"),
            endpoint.getCommands());
    }

    @Test
    public void targetsNeedAnIdAndAUrl() throws Exception {
        assertEquals("about:blank", DevToolsPage.parseTargets("[{\"id\":\"p1\",\"url\":\"about:blank\"}]", null).get(0).getUrl());
        assertThrows(JSONException.class, () -> DevToolsPage.parseTargets("[{\"url\":\"about:blank\"}]", null));
        assertThrows(JSONException.class, () -> DevToolsPage.parseTargets("[{\"id\":\"p1\"}]", null));
    }

    @Test
    public void responseBodyLengthCountsBytes() throws Exception {
        String response = "HTTP/1.1 200 OK\r\nContent-Length:9\r\n\r\naé€日next response";
        HttpResponseReader reader = new HttpResponseReader(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
        assertEquals("aé€日", reader.getBody());
        assertEquals("ok", new HttpResponseReader(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.UTF_8))).getBody());
        HttpResponseReader noLength = new HttpResponseReader(new ByteArrayInputStream("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8)));
        assertNull(noLength.getBody());
    }
}

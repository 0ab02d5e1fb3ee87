/*
 * Wraps one DevTools debugging target, built from a JSON entry with an id, a url and an optional
 * webSocketDebuggerUrl, and talks to it over a WebSocket carried on a LocalSocket. parseTargets
 * turns a target list into pages that all share the same socket. connect must run before any
 * command: until it creates a connection, send drops every message. Commands go out as JSON with
 * ids that increase per page, and incoming messages are only inspected for
 * Runtime.executionContextCreated, whose context id goes to the registered listener. A static set
 * shared by all instances records which target ids have an open connection, and isAttached reads
 * it.
 */
package com.meltatia.webview;

import android.net.LocalSocket;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.meltatia.websocket.LocalSocketStream;
import com.meltatia.websocket.WebSocketClient;

public class DevToolsPage {

    /**
     * Not used until connect wraps it in a stream; pages from one parseTargets call all hold the
     * same socket.
     */
    private LocalSocket socket;
    private String targetId;
    private String url;
    /**
     * Stays null when the target JSON has no such key; connect then logs and returns without
     * creating a connection.
     */
    private String webSocketDebuggerUrl;
    /**
     * Last id handed out; nextId pre-increments, so the first command sent by a page has id 1.
     */
    private int messageId = 0;
    /**
     * Optional; while null, onMessage skips all parsing.
     */
    private ViewportListener contextCreatedListener;
    private WebSocketClient connection;
    /**
     * Static, so attachment state is shared by every instance: two pages with the same target id
     * report the same isAttached.
     */
    private static HashSet<String> attachedTargetIds = new HashSet<String>();

    public interface ViewportListener {
        public void onContextCreated(int contextId);
    }

    /**
     * getString throws JSONException when id or url is missing; only webSocketDebuggerUrl may be
     * absent.
     */
    public DevToolsPage(JSONObject json, LocalSocket socket) throws JSONException {
        targetId = json.getString("id");
        url = json.getString("url");
        if (json.has("webSocketDebuggerUrl")) {
            webSocketDebuggerUrl = json.getString("webSocketDebuggerUrl");
        }
        this.socket = socket;
    }

    /**
     * listener is called in onOpen without a null check, so it must not be null when the
     * connection opens.
     */
    public void connect(final DisconnectListener listener) {
        if (webSocketDebuggerUrl == null) {
            Log.e("DevToolsPage", "The target has no webSocketDebuggerUrl, so it can't be attached");
            return;
        }
        // The client is given webSocketDebuggerUrl without its first 5 characters.
        String webSocketDebuggerPath = webSocketDebuggerUrl.substring(5);
        LocalSocketStream socketStream = new LocalSocketStream(socket);
        connection = new WebSocketClient(socketStream, webSocketDebuggerPath, new WebSocketClient.WebSocketClientListener() {
            @Override
            public void onError (Exception ex) {
            }

            @Override
            public void onOpen() {
                // The id is added before onAttached runs, so isAttached already returns true
                // inside that callback.
                attachedTargetIds.add(targetId);
                listener.onAttached();
            }

            @Override
            public void onMessage(final String data) {
                try {
                    // A cheap substring test first, so command responses and other events are not
                    // parsed as JSON at all.
                    boolean isContextCreatedMessage = contextCreatedListener != null && data.contains("Runtime.executionContextCreated");
                    if (isContextCreatedMessage) {
                        JSONObject json = new JSONObject(data);
                        // The substring may also occur inside other messages, so the method field
                        // is compared exactly; a message without a method throws and is logged
                        // below.
                        boolean isContextMessage = json.getString("method").equals("Runtime.executionContextCreated");
                        if (isContextMessage) {
                            JSONObject context = json.getJSONObject("params").getJSONObject("context");
                            int contextId = context.getInt("id");
                            contextCreatedListener.onContextCreated(contextId);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("DevToolsPage", "An exception occurred while handling the message", e);
                }
            }

            @Override
            public void onClose(int code, String reason) {
                // Removing the id makes isAttached false for every page with this target id.
                if (attachedTargetIds.contains(targetId)) {
                    attachedTargetIds.remove(targetId);
                }
            }

            @Override
            public void onBinaryMessage (byte[] data) {}
        });
        connection.connect();
    }

    /**
     * Only call after connect has created a connection; connection is null before that or when
     * connect returned early.
     */
    public void disconnect() {
        connection.close();
    }

    /**
     * Sends a keyDown then a keyUp that carry only the type and the text.
     */
    public void sendKeyPress(String character) {
        dispatchKeyEvent(character, "keyDown");
        dispatchKeyEvent(character, "keyUp");
    }

    public void dispatchKeyEvent(String character, String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("text", character);
            sendCommand("Input.dispatchKeyEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a key event", e);
        }
    }

    /**
     * Same down-then-up pair, but with the virtual key code, key name and modifier bits.
     */
    public void sendKeyPress(int keyCode, String key, int modifiers, String text) {
        dispatchKeyEvent(keyCode, key, modifiers, text, "keyDown");
        dispatchKeyEvent(keyCode, key, modifiers, text, "keyUp");
    }

    public void dispatchKeyEvent(int keyCode, String key, int modifiers, String text, String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("windowsVirtualKeyCode", keyCode);
            params.put("key", key);
            params.put("modifiers", modifiers);
            // A null text leaves the key out of the params entirely instead of sending a JSON
            // null.
            if (text != null) {
                params.put("text", text);
            }
            sendCommand("Input.dispatchKeyEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a key event", e);
        }
    }

    /**
     * The event type passes through from the caller; the button is always left with a click count
     * of 1.
     */
    public void dispatchMouseEvent(int x, int y, String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("x", x);
            params.put("y", y);
            params.put("button", "left");
            params.put("clickCount", 1);
            sendCommand("Input.dispatchMouseEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a mouse event", e);
        }
    }

    /**
     * Sent with no params; the page must enable the Runtime domain before it reports the
     * executionContextCreated events onMessage waits for.
     */
    public void enableRuntime() {
        try {
            sendCommand("Runtime.enable", null);
        } catch (Exception e) {
            Log.e("DevToolsPage", "An exception was thrown while enabling runtime events", e);
        }
    }

    /**
     * contextId selects the execution context, such as one reported through ViewportListener.
     */
    public void evaluateScript(int contextId, String data) {
        try {
            JSONObject params = new JSONObject();
            params.put("expression", data);
            params.put("contextId", contextId);
            sendCommand("Runtime.evaluate", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while evaluating the script", e);
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Each array entry becomes one page; a JSONException from any entry aborts the whole parse and
     * returns nothing.
     */
    public static ArrayList<DevToolsPage> parseTargets(String jsonStr, LocalSocket socket) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonStr);
        ArrayList<DevToolsPage> targets = new ArrayList<DevToolsPage>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            DevToolsPage target = new DevToolsPage(json, socket);
            targets.add(target);
        }
        return targets;
    }

    public void insertText(String data) {
        try {
            JSONObject params = new JSONObject();
            params.put("text", data);
            sendCommand("Input.insertText", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while inserting text", e);
        }
    }

    /**
     * Reads the static set, so this reflects any instance with the same target id, not only this
     * one.
     */
    public boolean isAttached() {
        return attachedTargetIds.contains(targetId);
    }

    public void setContextCreatedListener(ViewportListener listener) {
        contextCreatedListener = listener;
    }

    /**
     * For example, the third command of a page built with null params gives
     * {"id":3,"method":"Runtime.enable"} with no params key.
     */
    private JSONObject createMessage(String method, JSONObject params) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", nextId());
        json.put("method", method);
        if (params != null) {
            json.put("params", params);
        }
        return json;
    }

    private int nextId() {
        return ++messageId;
    }

    private void sendCommand(String method, JSONObject params) throws JSONException {
        JSONObject message = createMessage(method, params);
        send(message);
    }

    /**
     * With no connection the message is dropped without logging, though its id has already been
     * used.
     */
    private void send(JSONObject message) {
        if (connection != null) {
            String messageStr = message.toString();
            connection.send(messageStr);
        }
    }

    /**
     * Its only callback is onAttached, fired from onOpen.
     */
    public interface DisconnectListener {
        public void onAttached();
    }
}

/*
 * Tests GeckoWebView under Robolectric by reading back two logs. Calls made to the GeckoView API
 * are logged under the "GeckoView" tag, and messages to Unity under the "Unity" tag. The unity(),
 * gecko(), portMessages() and scripts() helpers turn those logs into plain string lists for exact
 * comparison. Before each test the static runtimeResult is cleared, so a fresh runtime is created
 * with the new instance. After each test the static global settings are put back, so tests can run
 * in any order. GeckoResult answers are read at once through resolved() and value(), which also
 * show when an answer is still pending.
 */
package com.meltatia.webview.gecko;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Native graphics, so that captured bitmaps hold pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class GeckoWebViewTest {

    /**
     * Filled by the popup callback with a URL and the session that goes with it, two entries for
     * each popup reported to Unity.
     */
    private final List<Object> popups = new ArrayList<>();
    private Activity activity;
    private GeckoWebView webView;

    @Before
    public void createWebView() {
        activity = Robolectric.setupActivity(Activity.class);
        new UnityPlayer(activity);
        // The runtime is created once per process; each test starts before it.
        ReflectionHelpers.setStaticField(GeckoWebView.class, "runtimeResult", null);
        // Built with tag "Gecko", size 640x360, both flags off, a popup callback that records into
        // popups, and no popup Message.
        webView = new GeckoWebView("Gecko", 10, 640, 360, false, false, (url, session) -> {
            popups.add(url);
            popups.add(session);
        }, null);
    }

    @After
    public void restoreGlobalSettings() {
        // Puts back every global setting any test changes, to the values the other tests expect to
        // find: most off, storage and the global user-agent flag on.
        GeckoWebView.setAudioFocusRecoveryEnabled(false);
        GeckoWebView.setAutoplayEnabled(false);
        GeckoWebView.setCameraAndMicrophoneEnabled(false);
        GeckoWebView.setDrmEnabled(false);
        GeckoWebView.setGeolocationPermissionEnabled(false);
        GeckoWebView.setIgnoreCertificateErrors(false);
        GeckoWebView.setStorageEnabled(true);
        GeckoWebView.globallySetUserAgent(true);
    }

    @Test
    public void createsOnTheRuntimeAndPausesResumesAndDestroys() {
        // Construction sends Unity only HandleInitFinished; the unity() helper has already dropped
        // the prefix up to the first dot.
        assertEquals(List.of("HandleInitFinished()"), unity());
        // The first Gecko call creates the runtime with about:config enabled, a YAML config file
        // path and a display density of 1.0.
        String runtime = gecko().get(0);
        assertTrue(runtime, runtime.matches("GeckoRuntime.create \\{aboutConfig=true, configFilePath=.*/meltatia-gecko-config.yaml, displayDensityOverride=1.0}"));
        assertTrue(gecko().contains("WebExtension installed from resource://android/assets/meltatia-webview-gecko-extension/"));
        // Cleared here so only the lifecycle calls below are compared.
        ShadowLog.clear();
        webView.pause();
        webView.resume();
        webView.destroy();
        // pause deactivates the session; resume reactivates it and reports the 640x360 surface
        // again. destroy deactivates, stops, destroys the surface, releases the display and closes
        // the session, in exactly that order.
        assertEquals(List.of("GeckoSession.setActive false", "GeckoSession.setActive true", "GeckoDisplay.surfaceChanged 640x360",
            "GeckoSession.setActive false", "GeckoSession.stop", "GeckoDisplay.surfaceDestroyed", "GeckoSession.releaseDisplay", "GeckoSession.close"), gecko());
    }

    @Test
    public void loadsReportTheirEventsToUnity() throws Exception {
        ShadowLog.clear();
        webView.loadHtml("<p>Hello</p>");
        String url = gecko().get(0).substring("GeckoSession.load ".length());
        assertTrue(url, url.startsWith("file://") && new File(url.substring(7)).isFile());
        assertEquals(List.of(urlChanged(url), "HandleLoadStarted()", "HandleLoadProgressUpdate(1.0)", "HandleLoadFinished()"), unity());

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "token");
        // An android_asset URL for an existing asset is loaded from a file path under
        // Meltatia.WebView/LoadUrl; the query string and the extra headers are kept.
        webView.loadUrl("file:///android_asset/meltatia-webview-gecko-extension/manifest.json?v=1", headers);
        String asset = gecko().get(1);
        assertTrue(asset, asset.matches("GeckoSession.load file://.*/Meltatia.WebView/LoadUrl/meltatia-webview-gecko-extension/manifest.json\\?v=1 headers \\{Authorization=token} filter 2"));
        webView.loadUrl("file:///android_asset/missing.html");
        assertEquals("GeckoSession.load resource://android/assets/missing.html", gecko().get(2));

        ShadowLog.clear();
        webView.loadUrl("https://example.com/");
        webView.loadUrl("myapp://open");
        assertEquals(List.of(urlChanged("https://example.com/"), "HandleLoadStarted()", "HandleLoadProgressUpdate(1.0)", "HandleLoadFailed()", "HandleLoadFinished()",
            urlChanged("myapp://open"), "HandleLoadStarted()", "HandleLoadProgressUpdate(1.0)", "HandleLoadFailed()", "HandleLoadFailed()"), unity());

        // With certificate errors not ignored, onLoadError resolves to null. Once they are
        // ignored, it resolves to a data: page whose script adds a certificate exception and
        // reloads.
        assertNull(webView.onLoadError(null, "https://self-signed.example/", new WebRequestError(50)));
        GeckoWebView.setIgnoreCertificateErrors(true);
        assertEquals("data:text/html,<script>document.addCertException(true);location.reload()</script>",
            value(webView.onLoadError(null, "https://self-signed.example/", new WebRequestError(50))));
    }

    @Test
    public void navigatesItsHistory() {
        // Two loads give one entry to go back to. goBack and goForward move between the entries,
        // and each can* flag follows the position.
        webView.loadHtml("<p>one</p>");
        webView.loadHtml("<p>two</p>");
        assertTrue(webView.canGoBack());
        assertFalse(webView.canGoForward());
        webView.goBack();
        assertFalse(webView.canGoBack());
        assertTrue(webView.canGoForward());
        webView.goForward();
        assertTrue(webView.canGoBack());
        ShadowLog.clear();
        // reload followed by stopLoad leaves HandleLoadFinished as the third Unity message, and
        // GeckoSession.stop is the only call in the Gecko log.
        webView.reload();
        webView.stopLoad();
        assertEquals("HandleLoadFinished()", unity().get(2));
        assertEquals(List.of("GeckoSession.stop"), gecko());
    }

    @Test
    public void scriptsGoThroughTheExtensionsPortAndPortMessagesToUnity() throws Exception {
        // A script run before any page is loaded is not posted yet; no Port.postMessage appears.
        webView.executeJavaScript("1 + 1", "r1");
        assertTrue(gecko().stream().noneMatch(line -> line.startsWith("Port.postMessage")));
        webView.loadHtml("<p>page</p>");
        // After the load, both scripts are posted in call order; a null result callback id leaves
        // resultCallbackId out of the message.
        webView.executeJavaScript("document.title", null);
        assertEquals(List.of("Port.postMessage {\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"1 + 1\",\"resultCallbackId\":\"r1\"}",
            "Port.postMessage {\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"document.title\"}"), portMessages());

        ShadowLog.clear();
        // Two ports connect, built from senders with true and false. Of the three port messages
        // only the title one reaches Unity, wrapped in HandleMessageEmitted. The one script posted
        // is the console-enabled setting, and the script run after onDisconnect is not posted.
        WebExtension.Port port = new WebExtension.Port(new WebExtension.MessageSender(true));
        webView.onConnect(port);
        webView.onConnect(new WebExtension.Port(new WebExtension.MessageSender(false)));
        webView.onPortMessage("meltatia.webview.gecko.browserAgentReady", port);
        webView.onPortMessage("{\"type\":\"meltatia.webview.pageTransparencyDetermined\"}", port);
        webView.onPortMessage("{\"type\":\"meltatia.webview.title\",\"title\":\"T\"}", port);
        webView.onDisconnect(port);
        webView.executeJavaScript("queued()", null);
        assertEquals(List.of("HandleMessageEmitted({\"type\":\"meltatia.webview.title\",\"title\":\"T\"})"), unity());
        assertEquals(List.of("Port.postMessage {\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"window._meltatiaConsoleEnabled = false;\"}"), portMessages());
    }

    @Test
    public void inputReachesThePage() throws Exception {
        webView.loadHtml("<input>");
        ShadowLog.clear();
        // zoomOut grows the display from 640x360 to 704x396, 1.1 times, and input coordinates are
        // scaled by the same factor: the click at (10,20) arrives at (11,22).
        webView.zoomOut();
        // A true click goes through the page script; a false click sends mouse down and up events,
        // then a hover move at (0,0).
        webView.click(10, 20, true);
        webView.click(10, 20, false);
        // Pointer button 1 arrives as buttons 2. movePointer sends the scaled position when its
        // flag is false and (0,0) when it is true.
        webView.pointerDown(30, 40, 1);
        webView.movePointer(35, 45, false);
        webView.movePointer(35, 45, true);
        webView.pointerUp(30, 40, 1);
        // scroll(0,100) becomes scrollBy 110 px. The form with a position sends a scroll event of
        // -110 at (5,5).
        webView.scroll(0, 100);
        webView.scroll(0, 100, 5, 5);
        // zoomIn restores 640x360, so the touch coordinates that follow arrive unscaled.
        webView.zoomIn();
        // The second argument is 1 for start, 2 for move and 0 for end. The first move for touch 7
        // comes before its start, so it is dropped and logged as a warning. The second touch 8
        // becomes action 261 when it starts and 262 when it ends, the pointer-down and pointer-up
        // actions for index 1.
        webView.sendTouchEvent(7, 2, 50, 60, 0, 0, 0, 0);
        webView.sendTouchEvent(7, 1, 50, 60, 0, 0, 0, 0);
        webView.sendTouchEvent(8, 1, 70, 80, 2, 2, 0, 0.5f);
        webView.sendTouchEvent(7, 2, 55, 65, 0, 0, 0, 0);
        webView.sendTouchEvent(8, 0, 70, 80, 0, 0, 0, 0);
        webView.sendTouchEvent(7, 0, 55, 65, 0, 0, 0, 0);
        // Enter becomes keycode 66. sendKey("a") sends both down and up for keycode 29. Modifier 2
        // arrives as meta state 4096, Android's META_CTRL_ON.
        webView.keyDown("Enter", 0);
        webView.keyUp("Enter", 0);
        webView.sendKey("a");
        webView.keyDown("c", 2);
        webView.setFocused(true);
        assertEquals(List.of(
            "GeckoDisplay.surfaceChanged 704x396",
            "Port.postMessage {\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"_meltatiaInternal?.pointerInputManager.click(11, 22);\"}",
            "PanZoomController.onMouseEvent action 0 buttons 0 scroll (0,0) 0:(11,22)",
            "PanZoomController.onMouseEvent action 1 buttons 0 scroll (0,0) 0:(11,22)",
            "PanZoomController.onMotionEvent action 7 buttons 0 scroll (0,0) 0:(0,0)",
            "PanZoomController.onTouchEvent action 0 buttons 2 scroll (0,0) 1:(33,44)",
            "PanZoomController.onMotionEvent action 7 buttons 2 scroll (0,0) 1:(38,49)",
            "PanZoomController.onMotionEvent action 7 buttons 2 scroll (0,0) 1:(0,0)",
            "PanZoomController.onTouchEvent action 1 buttons 0 scroll (0,0) 1:(33,44)",
            "PanZoomController.scrollBy 0.0px 110.0px",
            "PanZoomController.onMotionEvent action 8 buttons 0 scroll (0,-110) 1:(5,5)",
            "GeckoDisplay.surfaceChanged 640x360",
            "PanZoomController.onTouchEvent action 0 buttons 0 scroll (0,0) 7:(50,60)",
            "PanZoomController.onTouchEvent action 261 buttons 0 scroll (0,0) 7:(50,60) 8:(70,80)",
            "PanZoomController.onTouchEvent action 2 buttons 0 scroll (0,0) 7:(55,65) 8:(70,80)",
            "PanZoomController.onTouchEvent action 262 buttons 0 scroll (0,0) 7:(55,65) 8:(70,80)",
            "PanZoomController.onTouchEvent action 1 buttons 0 scroll (0,0) 7:(55,65)",
            "SessionTextInput.onKeyDown 66 meta 0",
            "SessionTextInput.onKeyUp 66 meta 0",
            "SessionTextInput.onKeyDown 29 meta 0",
            "SessionTextInput.onKeyUp 29 meta 0",
            "SessionTextInput.onKeyDown 31 meta 4096",
            "GeckoSession.setFocused true"), gecko());
        // The touch move sent before its touch started is reported under the "3D WebView" tag.
        assertTrue(ShadowLog.getLogsForTag("3D WebView").get(0).msg.contains("with type MOVE for touch ID 7, but that touch has not yet started"));
    }

    @Test
    public void findsInThePage() {
        webView.loadHtml("<p>Cat, cat and <b>cat</b>-dog</p>");
        ShadowLog.clear();
        // Each result is id, match count and current index. "cat" matches three times ignoring
        // case. Searching forward again moves from 0 to 1. Searching back from 1 gives 0, then
        // wraps to 2. "bird" has no match, so the count is 0 and the index -1.
        webView.find("cat", true, "f1");
        webView.find("cat", true, "f2");
        webView.find("cat", false, "f3");
        webView.find("cat", false, "f4");
        webView.find("bird", true, "f5");
        // Clearing matches reaches the session's finder and sends no further result to Unity.
        webView.clearFindMatches();
        assertEquals(List.of("HandleFindResult(f1,3,0)", "HandleFindResult(f2,3,1)", "HandleFindResult(f3,3,0)", "HandleFindResult(f4,3,2)", "HandleFindResult(f5,0,-1)"), unity());
        assertEquals(List.of("SessionFinder.clear"), gecko());
    }

    @Test
    public void capturesTheScreenAndRawTextureData() {
        List<byte[]> results = new ArrayList<>();
        // The screenshot starts with the PNG signature, and raw texture data holds 4 bytes per
        // pixel: 640 * 360 * 4 = 921600. With the surface set to null, the screenshot is an empty
        // array.
        webView.captureScreenshot(result -> results.add(result.bytes));
        webView.getRawTextureData(result -> results.add(result.bytes));
        webView.setSurface(null);
        webView.captureScreenshot(result -> results.add(result.bytes));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(results.get(0), 4));
        assertEquals(640 * 360 * 4, results.get(1).length);
        assertEquals(0, results.get(2).length);
    }

    @Test
    public void scriptDialogsAndFileSelectionGoThroughTheHandlers() {
        // With no handler set, an alert is dismissed and a before-unload prompt is allowed.
        assertEquals("dismiss", answer(webView.onAlertPrompt(null, new PromptDelegate.AlertPrompt("hi"))));
        assertEquals("confirm ALLOW", answer(webView.onBeforeUnloadPrompt(null, new PromptDelegate.BeforeUnloadPrompt())));
        List<Object> asked = new ArrayList<>();
        webView.setScriptAlertHandler((message, callback) -> asked.add(message));
        // The alert handler never calls back, so this prompt stays pending; resolved(pending)
        // later confirms it is still unanswered.
        GeckoResult<PromptDelegate.PromptResponse> pending = webView.onAlertPrompt(null, new PromptDelegate.AlertPrompt("alert!"));
        assertEquals(List.of("alert!"), asked);
        // The confirm handler answers true for "yes?", giving a confirm of button 0, and false for
        // "no?", which is dismissed.
        webView.setScriptConfirmHandler((message, callback) -> callback.callback(message.equals("yes?")));
        assertEquals("confirm 0", answer(webView.onButtonPrompt(null, new PromptDelegate.ButtonPrompt("yes?"))));
        assertEquals("dismiss", answer(webView.onButtonPrompt(null, new PromptDelegate.ButtonPrompt("no?"))));

        // With no file handler, a file prompt is dismissed.
        assertEquals("dismiss", answer(webView.onFilePrompt(null, new PromptDelegate.FilePrompt(PromptDelegate.FilePrompt.Type.SINGLE, new String[] {"image/*"}))));
        webView.setFileSelectionHandler((request, continueCallback, cancelCallback) -> {
            asked.add(request);
            if (request.contains("true")) {
                continueCallback.callback(new String[] {"/sdcard/a.png", "/sdcard/b.png"});
            } else {
                cancelCallback.callback(false);
            }
        });
        assertEquals("confirm [file:///sdcard/a.png, file:///sdcard/b.png]", answer(webView.onFilePrompt(null, new PromptDelegate.FilePrompt(PromptDelegate.FilePrompt.Type.MULTIPLE, new String[] {"image/*"}))));
        assertEquals("dismiss", answer(webView.onFilePrompt(null, new PromptDelegate.FilePrompt(PromptDelegate.FilePrompt.Type.SINGLE, new String[] {}))));
        assertEquals("{\"AcceptFilters\":[\"image\\/*\"],\"MultipleAllowed\":true}", asked.get(1));
        assertEquals(List.of(), resolved(pending));
    }

    @Test
    public void popupsFollowThePopupMode() {
        ShadowLog.clear();
        // In the default mode a popup URL loads in this session and no new session is returned.
        // Mode 1 returns a new session and reports it to Unity. Mode 2 reports only the URL, with
        // a null session, and returns null.
        assertNull(value(webView.onNewSession(null, "https://example.com/one")));
        assertEquals("GeckoSession.load https://example.com/one", gecko().get(0));
        webView.setPopupMode(1);
        GeckoSession popup = value(webView.onNewSession(null, "https://example.com/two"));
        webView.setPopupMode(2);
        assertNull(value(webView.onNewSession(null, "https://example.com/three")));
        assertEquals(List.of("https://example.com/two", popup, "https://example.com/three"), popups.subList(0, 3));
        assertNull(popups.get(3));
    }

    @Test
    public void downloadsAreSavedUnderTheirNames() throws Exception {
        ShadowLog.clear();
        // While downloads are disabled, an external response reports nothing to Unity.
        webView.onExternalResponse(null, response("https://example.com/files/report.txt", null));
        assertTrue(unity().isEmpty());
        webView.setDownloadsEnabled(true);
        // The expected names: the query is stripped; a second report.txt becomes "report (1).txt";
        // the filename* value is decoded from UTF-8; a data: URL and a bare "attachment" fall back
        // to download-<digits>; "../../evil.sh" keeps only its last segment.
        webView.onExternalResponse(null, response("https://example.com/files/report.txt?id=1", null));
        webView.onExternalResponse(null, response("https://example.com/other", "attachment; filename=\"report.txt\""));
        webView.onExternalResponse(null, response("https://example.com/x", "attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.tar.gz"));
        webView.onExternalResponse(null, response("data:text/plain,hello", null));
        webView.onExternalResponse(null, response("https://example.com/a/..", "attachment; filename=\"../../evil.sh\""));
        webView.onExternalResponse(null, response("https://downloads.example.com/?file=42", "attachment"));
        List<String> messages = unity();
        // Each of the six downloads sends two progress messages, a start of type 0 and a finish of
        // type 1.
        assertEquals(12, messages.size());
        String downloads = activity.getCacheDir().getAbsolutePath() + "/Meltatia.WebView/downloads/";
        String[] names = {"report.txt", "report (1).txt", "résumé.tar.gz", null, "evil.sh", null};
        for (int i = 0; i < 6; i++) {
            // Strips the HandleDownloadProgressChanged( ... ) wrapper so the argument can be
            // parsed as JSON.
            JSONObject started = new JSONObject(messages.get(2 * i).replaceAll("^HandleDownloadProgressChanged\\((.*)\\)$", "$1"));
            JSONObject finished = new JSONObject(messages.get(2 * i + 1).replaceAll("^HandleDownloadProgressChanged\\((.*)\\)$", "$1"));
            assertEquals(0, started.getInt("Progress"));
            assertEquals(0, started.getInt("Type"));
            assertEquals(1, finished.getInt("Type"));
            String path = finished.getString("FilePath");
            assertTrue(path, names[i] == null ? path.matches(".*/download-\\d+") : path.equals(downloads + names[i]));
            assertEquals("body", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        }

        ShadowLog.clear();
        webView.onExternalResponse(null, response("https://example.com/doc.pdf", null));
        String page = gecko().get(0).substring("GeckoSession.load file://".length());
        assertTrue(new String(Files.readAllBytes(new File(page).toPath()), StandardCharsets.UTF_8).contains("<iframe src=\"file://"));
    }

    @Test
    public void permissionsFollowTheGlobalSettings() {
        PermissionDelegate permissions = webView.getGeckoSession().getPermissionDelegate();
        List<String> answers = new ArrayList<>();
        PermissionDelegate.Callback callback = new PermissionDelegate.Callback() {
            public void grant() {
                answers.add("grant");
            }
            public void reject() {
                answers.add("reject");
            }
        };
        // Location permission is rejected until geolocation is enabled. The camera is still
        // rejected after that, because only the geolocation setting changed.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        permissions.onAndroidPermissionsRequest(null, location, callback);
        GeckoWebView.setGeolocationPermissionEnabled(true);
        permissions.onAndroidPermissionsRequest(null, location, callback);
        permissions.onAndroidPermissionsRequest(null, new String[] {Manifest.permission.CAMERA}, callback);
        assertEquals(List.of("reject", "grant", "reject"), answers);

        // Answers follow contentAnswers' fixed order. Once autoplay and DRM are enabled, the
        // audible-autoplay and key-system answers change from 2 to 1.
        assertEquals(List.of(1, 2, 1, 2), contentAnswers(permissions));
        GeckoWebView.setAutoplayEnabled(true);
        GeckoWebView.setDrmEnabled(true);
        assertEquals(List.of(1, 1, 1, 1), contentAnswers(permissions));

        PermissionDelegate.MediaSource camera = new PermissionDelegate.MediaSource("camera");
        List<Object> media = new ArrayList<>();
        PermissionDelegate.MediaCallback mediaCallback = new PermissionDelegate.MediaCallback() {
            public void grant(PermissionDelegate.MediaSource video, PermissionDelegate.MediaSource audio) {
                media.add(video);
                media.add(audio);
            }
            public void reject() {
                media.add("reject");
            }
        };
        // Camera and microphone start disabled, so the first request is rejected. Once enabled,
        // the grant passes the camera as video and null as audio.
        permissions.onMediaPermissionRequest(null, "https://example.com", new PermissionDelegate.MediaSource[] {camera}, null, mediaCallback);
        GeckoWebView.setCameraAndMicrophoneEnabled(true);
        permissions.onMediaPermissionRequest(null, "https://example.com", new PermissionDelegate.MediaSource[] {camera}, null, mediaCallback);
        assertEquals(List.of("reject", camera), media.subList(0, 2));
        assertNull(media.get(2));
    }

    @Test
    public void audioIsMutedAndItsFocusRecovered() throws Exception {
        // Muting before any session is active reaches no MediaSession, and neither does a session
        // built with false.
        webView.setAudioMuted(true);
        webView.onActivated(null, new MediaSession(false));
        assertTrue(gecko().stream().noneMatch(line -> line.startsWith("MediaSession")));
        MediaSession session = new MediaSession(true);
        // Activation applies the current mute state (true), and unmuting reaches the active
        // session. After deactivation, muting again reaches nothing, so the last two logged calls
        // are true then false.
        webView.onActivated(null, session);
        webView.setAudioMuted(false);
        webView.onDeactivated(null, session);
        webView.setAudioMuted(true);
        assertEquals(List.of("MediaSession.muteAudio true", "MediaSession.muteAudio false"), gecko().subList(gecko().size() - 2, gecko().size()));

        ShadowLog.clear();
        // With focus recovery on, a paused media session makes the page load a data: script using
        // AudioContext. The sleep and the looper idle let the delayed second load run.
        GeckoWebView.setAudioFocusRecoveryEnabled(true);
        webView.onPause(null, session);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Once at once, and once more a millisecond later.
        assertEquals(2, gecko().stream().filter(line -> line.startsWith("GeckoSession.load data:text/html,") && line.contains("AudioContext")).count());
    }

    @Test
    public void globalSettingsReachTheRuntimeAndSessions() throws Exception {
        // Cleared again so the settings below are made before the runtime exists.
        ReflectionHelpers.setStaticField(GeckoWebView.class, "runtimeResult", null);
        Map<String, String> preferences = new HashMap<>();
        preferences.put("media.autoplay.default", "0");
        // Before the runtime is created these calls return true and are applied; after the second
        // instance creates it, they return false and context 43 is not set.
        assertTrue(GeckoWebView.setPreferences(preferences));
        assertTrue(GeckoWebView.setXRContext(42));
        GeckoWebView.setDebugLoggingEnabled(true);
        GeckoWebView.setConsoleOutputEnabled(false);
        GeckoWebView second = new GeckoWebView("Second", 11, 320, 240, false, false, null, null);
        assertFalse(GeckoWebView.setPreferences(preferences));
        assertFalse(GeckoWebView.setXRContext(43));
        assertTrue(gecko().contains("GeckoVRManager.setExternalContext 42"));
        assertFalse(gecko().contains("GeckoVRManager.setExternalContext 43"));
        // The preferences are written as YAML under prefs: in the files directory, together with a
        // full-screen-api.enabled: false entry.
        String config = new String(Files.readAllBytes(new File(activity.getFilesDir(), "meltatia-gecko-config.yaml").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.startsWith("prefs:\n") && config.contains("\n  media.autoplay.default: 0") && config.contains("\n  full-screen-api.enabled: false"));

        ShadowLog.clear();
        GeckoWebView.setConsoleOutputEnabled(true);
        GeckoWebView.setRemoteDebuggingEnabled(true);
        GeckoWebView.setEnterpriseRootsEnabled(true);
        GeckoWebView.globallySetUserAgent(false);
        GeckoWebView.globallySetUserAgent("Agent/1.0");
        second.setUserAgent("Own/2.0");
        GeckoWebView.setStorageEnabled(false);
        GeckoWebView.ensureBuiltInExtension("resource://android/assets/meltatia-webview-gecko-extension", "id");
        // The third Gecko call carries the runtime's debug logging, enterprise roots and remote
        // debugging. The global user agent reaches session settings with mode 1, and the
        // per-instance one overrides it on second. Turning storage off clears data, and
        // ensureBuiltInExtension installs the extension last.
        List<String> logs = gecko();
        assertTrue(logs.get(2), logs.get(2).contains("debugLogging=true") && logs.get(2).contains("enterpriseRoots=true") && logs.get(2).contains("remoteDebugging=true"));
        assertTrue(logs.contains("GeckoSessionSettings privateMode=false userAgentMode=1 userAgentOverride=Agent/1.0 suspendMediaWhenInactive=true"));
        assertEquals("GeckoSessionSettings privateMode=false userAgentMode=1 userAgentOverride=Own/2.0 suspendMediaWhenInactive=true", logs.get(logs.size() - 3));
        assertEquals("StorageController.clearData 65535", logs.get(logs.size() - 2));
        assertEquals("WebExtension installed from resource://android/assets/meltatia-webview-gecko-extension", logs.get(logs.size() - 1));

        ShadowLog.clear();
        // Each console toggle posts its own script. The focused-input-field setting is posted when
        // set and posted again once the page loads.
        second.setConsoleMessageEventsEnabled(true);
        second.setConsoleMessageEventsEnabled(false);
        second.setFocusedInputFieldEventsEnabled(true);
        second.loadHtml("<input>");
        assertEquals(List.of("window._meltatiaConsoleEnabled = true;", "window._meltatiaConsoleEnabled = false;", "_meltatiaInternal?.browserAgent.setFocusedInputFieldEventsEnabled(true)",
            "_meltatiaInternal?.browserAgent.setFocusedInputFieldEventsEnabled(true)"), scripts());
    }

    @Test
    public void crashKillAndCloseReachUnity() {
        ShadowLog.clear();
        // Crash and kill become HandleTerminated with CRASHED and KILLED; a close request becomes
        // HandleCloseRequested.
        webView.onCrash(null);
        webView.onKill(null);
        webView.onCloseRequest(null);
        assertEquals(List.of("HandleTerminated(CRASHED)", "HandleTerminated(KILLED)", "HandleCloseRequested()"), unity());
    }

    private List<Integer> contentAnswers(PermissionDelegate permissions) {
        List<Integer> answers = new ArrayList<>();
        // Asks for the four content permissions in a fixed order, so tests can compare whole
        // answer lists.
        for (int permission : new int[] {PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE, PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE,
                PermissionDelegate.PERMISSION_GEOLOCATION, PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS}) {
            answers.add(value(permissions.onContentPermissionRequest(null, new PermissionDelegate.ContentPermission(permission))));
        }
        return answers;
    }

    /**
     * Builds a text/plain response whose body is "body" and whose Content-Disposition header is
     * set only when one is given.
     */
    private static WebResponse response(String uri, String contentDisposition) {
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", "text/plain");
        if (contentDisposition != null) {
            headers.put("content-disposition", contentDisposition);
        }
        return new WebResponse(uri, headers, new ByteArrayInputStream("body".getBytes(StandardCharsets.UTF_8)));
    }

    private static String urlChanged(String url) {
        // Builds the expected urlChanged message with each slash escaped as \/, matching the JSON
        // Unity receives.
        return "HandleMessageEmitted({\"urlAction\":{\"Type\":\"LOAD\",\"Url\":\"" + url.replace("/", "\\/") + "\"},\"type\":\"meltatia.webview.urlChanged\"})";
    }

    private static String answer(GeckoResult<PromptDelegate.PromptResponse> result) {
        return value(result).toString();
    }

    /**
     * Fails unless the result has already produced exactly one value.
     */
    private static <T> T value(GeckoResult<T> result) {
        List<T> values = resolved(result);
        assertEquals(1, values.size());
        return values.get(0);
    }

    /**
     * The list is read as soon as then returns, so it holds only values delivered during that
     * call; a pending result gives an empty list.
     */
    private static <T> List<T> resolved(GeckoResult<T> result) {
        List<T> values = new ArrayList<>();
        result.then(value -> {
            values.add(value);
            return null;
        });
        return values;
    }

    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Drops everything up to the first dot, so "WebView3D.HandleInitFinished()" becomes
            // "HandleInitFinished()".
            messages.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return messages;
    }

    private static List<String> gecko() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GeckoView")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> portMessages() {
        List<String> messages = new ArrayList<>();
        for (String line : gecko()) {
            if (line.startsWith("Port.postMessage")) {
                messages.add(line);
            }
        }
        return messages;
    }

    private static List<String> scripts() throws Exception {
        List<String> scripts = new ArrayList<>();
        for (String line : portMessages()) {
            // Takes the message after the "Port.postMessage " prefix and keeps only its javaScript
            // field.
            scripts.add(new JSONObject(line.substring("Port.postMessage ".length())).getString("javaScript"));
        }
        return scripts;
    }
}

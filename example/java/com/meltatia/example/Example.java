/*
 * A single Robolectric test drives the plug-in's classes in named sections, in order: bridge,
 * permissions, utils with VR and pointer, video, DevTools, WebView3D and GeckoWebView. Each
 * section prints what the calls return. Log lines go to Robolectric's ShadowLog, and section()
 * prints them later. The printedLogs counter is the state shared across sections. It makes each
 * call to section() print only the lines logged since the previous call, filtered by tag, and then
 * the next header. The activity is built first because the GVR layout, the media data source and
 * the player lookup all use it.
 */
package com.meltatia.example;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.vr.ndk.base.GvrLayout;
import com.meltatia.stubs.DevToolsEndpoint;
import com.meltatia.webview.CustomUnityPlayer;
import com.meltatia.webview.DevToolsClient;
import com.meltatia.webview.DevToolsPage;
import com.meltatia.webview.GvrLayoutHelper;
import com.meltatia.webview.JavaScriptExecutor;
import com.meltatia.webview.JavascriptBridge;
import com.meltatia.webview.PermissionResultDispatcher;
import com.meltatia.webview.Utils;
import com.meltatia.webview.VideoPlayerManager;
import com.meltatia.webview.WebView3D;
import com.meltatia.webview.gecko.GeckoWebView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Unity's part. It creates Unity's activity with a CustomUnityPlayer, then the
 * plug-in's classes as Unity's scripts would, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Unity's activity, whose view is the player.
     */
    public static class UnityActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new CustomUnityPlayer(this));
        }
    }

    /**
     * Index into ShadowLog.getLogs() of the first entry not yet examined. Lines logged during a
     * section are printed just above the next section's header, which is why a final "end" section
     * is needed.
     */
    private int printedLogs;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // installed the player when get() returns.
        Activity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();

        section("001 bridge");
        JavascriptBridge bridge = new JavascriptBridge("meltatiaBridge", message -> System.out.println("handler got: " + message));
        bridge.postMessage("{\"type\":\"greeting\",\"data\":\"hello from the page\"}");
        bridge.log("a line from the page");

        section("001 permissions");
        PermissionResultDispatcher dispatcher = new PermissionResultDispatcher();
        dispatcher.addListener(Manifest.permission.CAMERA, (name, granted) -> System.out.println(name + " granted: " + granted));
        // The two arrays are parallel by index: CAMERA is denied and RECORD_AUDIO is granted. Only
        // CAMERA has a listener registered above.
        dispatcher.onPermissionsResult(1, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        section("001 utils, VR and pointer");
        Utils.enableVr();
        System.out.println("own package installed: " + Utils.isAppInstalled(activity.getPackageName()));
        // Robolectric's package manager only knows packages registered with it, so this name shows
        // the not-installed case.
        System.out.println("com.example.missing installed: " + Utils.isAppInstalled("com.example.missing"));
        GvrLayout gvrLayout = new GvrLayout(activity);
        // The VR SDK's own view that moves the Daydream viewer.
        View movementView = new View(activity) {
            @Override
            public String toString() {
                return "cyt viewer movement view";
            }
        };
        gvrLayout.addView(movementView);
        // addContentView appends the layout after the player, so the player stays at index 0 of
        // the content view.
        activity.addContentView(gvrLayout, new android.view.ViewGroup.LayoutParams(100, 100));
        GvrLayoutHelper.disableDaydreamViewerMovement();
        // This is read after the helper call, so the printed value shows whatever the helper did
        // to the view inside the attached GvrLayout.
        System.out.println("viewer movement view enabled: " + movementView.isEnabled());
        CustomUnityPlayer player = (CustomUnityPlayer) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The arguments are downTime 0, eventTime 0, a hover-move action at x 5 and y 5, and meta
        // state 0.
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 5, 0);
        System.out.println("pointer icon type: " + player.onResolvePointerIcon(hover, 0).getType());

        section("001 video");
        // This page executor prints scripts instead of running them, and writes floats with
        // Float.toString, for example 1.5f becomes "1.5".
        JavaScriptExecutor page = new JavaScriptExecutor() {
            public String getJavaScriptLiteral(float value) {
                return Float.toString(value);
            }
            public void executeJavaScript(String javaScript) {
                System.out.println("page script: " + javaScript);
            }
        };
        String videoUrl = "file:///sdcard/Movies/clip.mp4";
        // Robolectric's shadow player needs media info registered for a data source before it can
        // play it. Here that is a duration of 3000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(videoUrl)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoPlayerManager videos = new VideoPlayerManager(640, 360, page, "WebView", false);
        // This is called before any player exists for "intro", so it exercises the manager's
        // handling of an unknown video id.
        videos.playVideo("intro", videoUrl, "{\"videoId\":\"intro\"}");
        videos.createPlayer("{\"videoId\":\"intro\",\"videoUrl\":\"" + videoUrl + "\",\"stereoMode\":\"none\",\"muted\":false,\"loop\":false}", 7);
        videos.createPlayer("{\"videoId\":\"vr\",\"videoUrl\":\"" + videoUrl + "\",\"stereoMode\":\"top-bottom\",\"muted\":true,\"loop\":true}", 8);
        videos.playVideo("vr", videoUrl, "{\"videoId\":\"vr\"}");
        videos.playVideo("intro", videoUrl, "{\"videoId\":\"intro\"}");
        // Runs the tasks already posted to the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
        // A second and a half of playback, which the player's timer reports.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        // Thread.sleep passes real time only. The looper's fake clock moves only through idle and
        // idleFor.
        Thread.sleep(300);
        videos.pauseVideo("intro");
        videos.renderFrame();
        videos.releaseAll();
        Thread.sleep(300);

        section("001 DevTools");
        // The second page's URL holds a non-ASCII character.
        DevToolsEndpoint endpoint = DevToolsEndpoint.register("page-1", "https://example.com/", "page-2", "https://example.com/café");
        DevToolsClient client = new DevToolsClient();
        client.connect();
        List<DevToolsPage> pages = client.getPages();
        for (DevToolsPage devToolsPage : pages) {
            System.out.println("DevTools page: " + devToolsPage.getUrl());
        }
        DevToolsPage devToolsPage = pages.get(0);
        // Each latch is counted down by one callback. The awaits below return after five seconds
        // even if the callback never comes, and their results are not checked.
        CountDownLatch attached = new CountDownLatch(1);
        CountDownLatch contextCreated = new CountDownLatch(1);
        devToolsPage.setContextCreatedListener(contextId -> {
            System.out.println("context created: " + contextId);
            contextCreated.countDown();
        });
        devToolsPage.connect(() -> {
            System.out.println("attached");
            attached.countDown();
        });
        attached.await(5, TimeUnit.SECONDS);
        devToolsPage.sendKeyPress("a");
        devToolsPage.dispatchMouseEvent(10, 20, "mousePressed");
        devToolsPage.insertText("hello");
        devToolsPage.enableRuntime();
        contextCreated.await(5, TimeUnit.SECONDS);
        devToolsPage.evaluateScript(1, "document.title");
        devToolsPage.disconnect();
        // Polls at most 50 times, 20 ms apart, so this waits about one second at most for the
        // detach to show.
        for (int i = 0; i < 50 && devToolsPage.isAttached(); i++) {
            Thread.sleep(20);
        }
        System.out.println("attached after disconnect: " + devToolsPage.isAttached());

        section("002 WebView3D");
        WebView3D webView3D = new WebView3D("WebView3D", 9, 640, 360, false, false, (url, message) -> System.out.println("popup: " + url), null);
        webView3D.setRenderingEnabled(true);
        webView3D.resize(800, 600);
        webView3D.pause();
        webView3D.resume();

        section("003 GeckoWebView");
        GeckoWebView gecko = new GeckoWebView("GeckoWebView", 10, 640, 360, false, false, (url, session) -> System.out.println("popup: " + url), null);
        gecko.executeJavaScript("document.title", "title-1");
        gecko.loadHtml("<html><body>Hello, Gecko</body></html>");
        gecko.find("Gecko", true, "find-1");
        gecko.loadUrl("file:///android_asset/meltatia-webview-gecko-extension/manifest.json");
        gecko.executeJavaScript("document.title", "title-2");
        gecko.loadUrl("https://example.com/");
        // Flushes the logs of the GeckoWebView section, which would otherwise never be printed.
        section("end");
    }

    private void section(String title) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(printedLogs, logs.size())) {
            // Entries with other tags are skipped but still counted into printedLogs below, so
            // they are never revisited.
            if (List.of("Unity", "DevTools", "GeckoView", "WebViewBridge", "AndroidCompat", "GvrLayoutHelper", "VideoPlayer", "3D WebView").contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        printedLogs = logs.size();
        System.out.println("== " + title);
    }
}

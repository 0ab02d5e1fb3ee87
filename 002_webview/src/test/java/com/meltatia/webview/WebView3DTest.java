/*
 * Tests WebView3D under Robolectric by counting its output instead of showing it. CountingSurface
 * counts frames posted to the Surface the page is drawn into. The CountingSurfaceTexture shadow
 * counts frames latched by updateTexImage. Unity messages are read back from the log under the
 * "Unity" tag. Two static values are shared between tests: the latch counter and
 * WebView.navigationEnabled. The counter is reset before each test and the navigation setting is
 * restored after each one, so a test's result does not depend on the tests run before it.
 */
package com.meltatia.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config swaps CountingSurfaceTexture in for every SurfaceTexture in these tests, so any
 * texture latch performed by the code under test raises the shared counter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebView3DTest.CountingSurfaceTexture.class)
public class WebView3DTest {

    /**
     * Counts the frames latched into Unity's texture.
     */
    @Implements(SurfaceTexture.class)
    public static class CountingSurfaceTexture extends ShadowSurfaceTexture {
        /**
         * Static, so it is shared by every SurfaceTexture and survives across tests unless
         * createUnityActivity zeroes it.
         */
        static int updates;

        /**
         * Replaces the real latch, so each call only adds one to the counter.
         */
        @Implementation
        protected void updateTexImage() {
            updates++;
        }
    }

    /**
     * Counts the frames drawn into it.
     */
    private static class CountingSurface extends Surface {
        /**
         * Counts unlockCanvasAndPost calls, which is the number of frames the web view handed to
         * this surface.
         */
        int posts;

        CountingSurface() {
            // A Surface needs a SurfaceTexture to wrap; this one is shadowed too, so building it
            // logs nothing and latches nothing.
            super(new SurfaceTexture(1));
        }

        @Override
        public Canvas lockHardwareCanvas() {
            // Drawing goes into a throwaway 64x64 bitmap; the assertions only look at how many
            // times a frame is posted.
            return new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Counts the post without sending anything onward.
            posts++;
        }
    }

    private Activity activity;

    @Before
    public void createUnityActivity() {
        // A UnityPlayer is created for the activity before any WebView3D is built, and the counter
        // is cleared so each test starts at zero updates.
        activity = Robolectric.setupActivity(Activity.class);
        new UnityPlayer(activity);
        CountingSurfaceTexture.updates = 0;
    }

    @After
    public void restoreNavigation() {
        // backKeyFollowsTheNavigationSetting turns navigation off through this static field, so it
        // is put back to TRUE for the tests that follow.
        WebView.navigationEnabled = WebView.BooleanSetting.TRUE;
    }

    @Test
    public void drawsIntoItsSurfaceAndLatchesFramesAtOnce() throws Exception {
        // Takes a name, a number, a 640x360 size, two flags, a popup-request callback and a popup
        // Message; the other tests show that a true fifth argument selects multi-threaded
        // rendering.
        WebView3D webView = new WebView3D("WebView3D", 9, 640, 360, false, false, null, null);
        // The constructor already reports HandleInitFinished to Unity, so it is the first message
        // logged under the Unity tag.
        assertEquals("WebView3D.HandleInitFinished()", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertTrue(webView.webView.isAttachedToWindow());
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.webView.getLayerType());
        assertTrue(webView.webView.getSettings().getJavaScriptEnabled());

        // Enabling rendering posts one frame to the surface at once, and every later draw of the
        // web view posts one more.
        CountingSurface surface = new CountingSurface();
        webView.setSurface(surface);
        webView.setRenderingEnabled(true);
        assertEquals(1, surface.posts);
        webView.webView.draw(new Canvas());
        assertEquals(2, surface.posts);

        // With single-threaded rendering each onFrameAvailable latches at once: two arrivals give
        // two updates, and render adds none.
        webView.onFrameAvailable(null);
        webView.onFrameAvailable(null);
        webView.render();
        assertEquals(2, CountingSurfaceTexture.updates);

        // While paused, drawing posts nothing and an arriving frame is not latched, so both counts
        // stay at 2.
        webView.pause();
        assertTrue(shadowOf(webView.webView).wasOnPauseCalled());
        webView.webView.draw(new Canvas());
        webView.onFrameAvailable(null);
        assertEquals(2, surface.posts);
        assertEquals(2, CountingSurfaceTexture.updates);
        // After resume, the frame held back while paused is latched along with the new one, taking
        // the count from 2 to 4.
        webView.resume();
        assertTrue(shadowOf(webView.webView).wasOnResumeCalled());
        webView.onFrameAvailable(null);
        // The frame that came while paused is latched too.
        assertEquals(4, CountingSurfaceTexture.updates);

        // resize writes the new size into the view's layout params.
        webView.resize(800, 600);
        assertEquals(800, webView.webView.getLayoutParams().width);
        assertEquals(600, webView.webView.getLayoutParams().height);
    }

    @Test
    public void multiThreadedRenderingLatchesFramesInRender() throws Exception {
        // The fifth argument is true here, so frames are not latched when they arrive.
        WebView3D webView = new WebView3D("WebView3D", 9, 640, 360, true, false, null, null);
        webView.onFrameAvailable(null);
        webView.onFrameAvailable(null);
        webView.onFrameAvailable(null);
        assertEquals(0, CountingSurfaceTexture.updates);
        // Across the two render calls exactly the three pending frames are latched, one update
        // each.
        webView.render();
        webView.render();
        assertEquals(3, CountingSurfaceTexture.updates);
    }

    @Test
    public void pauseAllAndResumeAllReachEveryWebView() throws Exception {
        WebView3D first = new WebView3D("First", 9, 640, 360, false, false, null, null);
        WebView3D second = new WebView3D("Second", 10, 640, 360, false, false, null, null);
        CountingSurface surface = new CountingSurface();
        second.setSurface(surface);
        // pauseAll and resumeAll are static and reach every live WebView3D, not only the one they
        // are called on.
        WebView3D.pauseAll();
        assertTrue(shadowOf(first.webView).wasOnPauseCalled());
        assertTrue(shadowOf(second.webView).wasOnPauseCalled());
        // No frame is posted while paused, even though a surface is set.
        second.webView.draw(new Canvas());
        assertEquals(0, surface.posts);
        WebView3D.resumeAll();
        assertTrue(shadowOf(first.webView).wasOnResumeCalled());
        // Once resumed, a single draw posts exactly one frame.
        second.webView.draw(new Canvas());
        assertEquals(1, surface.posts);
    }

    @Test
    public void onlyTouchesWithPointerId1776PassToThePage() throws Exception {
        WebView3D webView = new WebView3D("WebView3D", 9, 640, 360, false, false, null, null);
        // Only an event whose pointer id is 1776 passes the security filter; the other handlers
        // return false for events with any other id.
        assertTrue(webView.webView.onFilterTouchEventForSecurity(touch(1776)));
        assertFalse(webView.webView.onFilterTouchEventForSecurity(touch(0)));
        assertFalse(webView.webView.onTouchEvent(touch(0)));
        assertFalse(webView.webView.onHoverEvent(touch(0)));
        assertFalse(webView.webView.onGenericMotionEvent(touch(0)));
    }

    @Test
    public void backKeyFollowsTheNavigationSetting() throws Exception {
        WebView3D webView = new WebView3D("WebView3D", 9, 640, 360, false, false, null, null);
        // The shadow reports history to go back to, so the back key can take the goBack path.
        shadowOf(webView.webView).setCanGoBack(true);
        // Robolectric's WebView has no engine to hand keys on, so the key reaches F's listener here.
        View.OnKeyListener keyListener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView.webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With navigation enabled, back is consumed and goBack is called once; once navigation is
        // disabled the key is not consumed and the count stays at 1.
        assertTrue(keyListener.onKey(webView.webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView.webView).getGoBackInvocations());
        WebView.navigationEnabled = WebView.BooleanSetting.FALSE;
        assertFalse(keyListener.onKey(webView.webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView.webView).getGoBackInvocations());
    }

    @Test
    public void aPopupJoinsItsOpener() throws Exception {
        List<Object> popupRequests = new ArrayList<>();
        // The popup-request callback records the URL and the Message it receives, in that order.
        WebView3D opener = new WebView3D("Opener", 9, 640, 360, false, false, (url, message) -> {
            popupRequests.add(url);
            popupRequests.add(message);
        }, null);
        // The hit-test result supplies the link URL that onCreateWindow reports for the popup.
        shadowOf(opener.webView).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/popup"));
        List<android.webkit.WebView> joined = new ArrayList<>();
        // The handler records the WebView placed in the transport, which is how the opener learns
        // which view joined it.
        Handler handler = new Handler(Looper.getMainLooper(), message -> joined.add(((android.webkit.WebView.WebViewTransport) message.obj).getWebView()));
        Message resultMessage = handler.obtainMessage();
        resultMessage.obj = opener.webView.new WebViewTransport();

        // onCreateWindow accepts the request and hands Unity the link URL together with the same
        // result Message.
        assertTrue(shadowOf(opener.webView).getWebChromeClient().onCreateWindow(opener.webView, false, true, resultMessage));
        assertEquals(List.of("https://example.com/popup", resultMessage), popupRequests);

        // Building a WebView3D with the result Message puts its view into the transport and sends
        // the message; idling the main looper delivers it to the handler.
        WebView3D popup = new WebView3D("Popup", 10, 640, 360, false, false, null, resultMessage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, joined.size());
        assertSame(popup.webView, joined.get(0));
    }

    /**
     * Builds a one-pointer ACTION_DOWN at the origin whose only setting that matters is the
     * pointer id.
     */
    private static MotionEvent touch(int pointerId) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = pointerId;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[] {properties},
            new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}

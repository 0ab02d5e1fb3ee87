/*
 * Renders a web view offscreen into a GPU texture instead of to the screen: an OpenGL texture
 * through a SurfaceTexture, or, when Vulkan is enabled, an ImageReader whose hardware buffers are
 * turned into native image handles. SurfaceWebView's onDraw locks the current Surface, clears it
 * and draws the page into it. In OpenGL mode each frame arrival increments pendingFrameCount, and
 * updateSurfaceTexture drains that count, either right in the frame callback or later from
 * render() when multi-threaded rendering is on. surfaceLock guards the surface reference shared by
 * the setters and drawing, and renderingEnabled gates both drawing and texture updates.
 */
package com.meltatia.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WebView3D extends WebView implements ImageReader.OnImageAvailableListener, SurfaceTexture.OnFrameAvailableListener {

    /**
     * True while a forced draw queued by requestDraw is running on the UI thread; requestDraw
     * checks it to avoid queueing another.
     */
    private boolean forceDrawInProgress;

    private ReentrantReadWriteLock forceDrawLock = new ReentrantReadWriteLock();

    private ImageReader imageReader;

    private boolean multiThreadedRendering;

    /**
     * Frames signalled by onFrameAvailable but not yet latched into the texture; getAndSet(0) in
     * updateSurfaceTexture resets it, so frames arriving mid-drain are counted for the next call.
     */
    private AtomicInteger pendingFrameCount = new AtomicInteger(0);

    /**
     * Starts true; cleared by pause or setRenderingEnabled(false), which makes onDraw and
     * updateSurfaceTexture return early.
     */
    private AtomicBoolean renderingEnabled = new AtomicBoolean(true);

    private Surface surface;

    private ReentrantReadWriteLock surfaceLock = new ReentrantReadWriteLock();

    private SurfaceTexture surfaceTexture;

    private boolean vulkanEnabled;

    public WebView3D(String gameObjectName, int openGLTexture, int width, int height, boolean multiThreadedRenderingEnabled, boolean vulkanEnabled, StringAndObjectCallback popupHandler, Message popupResultMessage) throws Exception {

        // Position is passed as 0, 0; openGLTexture is used only when Vulkan is off.
        super(gameObjectName, 0, 0, width, height, popupHandler, popupResultMessage);
        this.multiThreadedRendering = multiThreadedRenderingEnabled;
        this.vulkanEnabled = vulkanEnabled;
        if (vulkanEnabled) {
            createImageReader(width, height);
        } else {
            initSurfaceTexture(openGLTexture, width, height);
        }
    }

    public static void pauseAll() {

        WebView.pauseAll();
    }

    public static void resumeAll() {

        WebView.resumeAll();
    }

    private void updateSurfaceTexture() {

        if (surfaceTexture == null || !this.renderingEnabled.get()) {
            return;
        }
        // For example, if three frames arrived since the last drain, updateTexImage runs three
        // times, each call latching the next queued frame.
        int numberOfTimesToCallUpdateTexImage = pendingFrameCount.getAndSet(0);
        if (numberOfTimesToCallUpdateTexImage <= 0) {
            return;
        }
        // Synchronizes with resize, which changes the buffer size under the same monitor.
        synchronized (surfaceTexture) {
            for (int i = 0; i < numberOfTimesToCallUpdateTexImage; ++i) {
                surfaceTexture.updateTexImage();
            }
        }
    }

    private native long createVulkanImage(Object hardwareBuffer);

    private void initSurfaceTexture(int openGLTexture, int width, int height) {

        surfaceTexture = new SurfaceTexture(openGLTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        surfaceTexture.setDefaultBufferSize(width, height);
        // Written under the write lock, as in setSurface, so onDraw's read-locked copy sees a
        // consistent reference.
        surfaceLock.writeLock().lock();
        surface = new Surface(surfaceTexture);
        surfaceLock.writeLock().unlock();
    }

    private void createImageReader(int width, int height) {

        // On resize the old reader is replaced; its listener is cleared first so the closed reader
        // delivers no further callbacks.
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the buffers are requested with GPU-sampled usage; maxImages of 1
            // means each image must be closed before the next can be acquired.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        } else {
            imageReader = ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 1);
        }
        imageReader.setOnImageAvailableListener(this, null);
        // The reader's surface becomes the target that onDraw draws into.
        surface = imageReader.getSurface();
    }

    public void onFrameAvailable(SurfaceTexture st) {

        try {
            pendingFrameCount.incrementAndGet();
            // In multi-threaded mode the count is left for render() to drain.
            if (!multiThreadedRendering) {
                this.updateSurfaceTexture();
            }
        } catch (Exception exception) {
            Log.e("3D WebView", "An unexpected exception occurred in onFrameAvailable", exception);
        }
    }

    public void onImageAvailable(ImageReader reader) {

        Image image = reader.acquireNextImage();
        HardwareBuffer hwBuffer = image.getHardwareBuffer();
        long textureHandle = createVulkanImage(hwBuffer);
        // Closing the image frees the reader's single slot for the next frame.
        image.close();
        // Sent as an unsigned decimal string so a handle with the high bit set is not shown as
        // negative.
        sendUnityMessage("HandleTextureChanged", Long.toUnsignedString(textureHandle));
    }

    public void pause() {

        renderingEnabled.set(false);
        super.pause();
    }

    public void render() {

        // Only does work in multi-threaded mode; otherwise frames are already latched in
        // onFrameAvailable.
        if (!multiThreadedRendering) {
            return;
        }
        this.updateSurfaceTexture();
    }

    public void resize(int width, int height) {

        if (vulkanEnabled) {
            createImageReader(width, height);
        } else {
            // OpenGL mode keeps the same SurfaceTexture and Surface and only changes the buffer
            // size, whereas Vulkan mode builds a new reader and surface.
            synchronized (surfaceTexture) {
                surfaceTexture.setDefaultBufferSize(width, height);
            }
        }
        super.resize(width, height);
    }

    public void resume() {

        renderingEnabled.set(true);
        super.resume();
    }

    public void setRenderingEnabled(boolean enabled) {

        renderingEnabled.set(enabled);
        // Re-enabling forces a draw into the surface through SurfaceWebView.
        if (enabled && webView != null) {
            ((SurfaceWebView)webView).requestDraw();
        }
    }

    public void setScrollbarsEnabled(boolean enabled) {

        // Never show scrollbars
    }

    public void setSurface(Surface newValue) {

        surfaceLock.writeLock().lock();
        surface = newValue;
        surfaceLock.writeLock().unlock();
    }

    public void setVisible(boolean visible) {

        // Intentionally a no-op for 3D WebViews.
    }

    @Override
    protected android.webkit.WebView createWebView() {

        // SurfaceWebView redirects its drawing to the offscreen surface.
        android.webkit.WebView webview = new SurfaceWebView(getContext());
        webview.setInitialScale(100);
        webview.setScrollBarSize(0);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setFilterTouchesWhenObscured(true);
        webview.setHapticFeedbackEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        return webview;
    }

    @Override
    protected void drawWebView(Canvas canvas) {

        ((SurfaceWebView)webView).drawWebView(canvas);
    }

    @Override
    protected boolean isHardwareSurface() {
        return false;
    }

    @Override
    protected boolean isDialogEnabled() {
        return false;
    }

    @Override
    protected boolean isNavigationEnabled() {
        // Any setting other than FALSE, including an unset one, counts as enabled.
        return navigationEnabled != BooleanSetting.FALSE;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }

    @Override
    protected boolean isAlwaysActive() {
        return true;
    }

    @Override
    protected boolean getPreserveDrawingBuffer() {
        return true;
    }

    /**
     * Inner class, so it reads the outer surface, renderingEnabled and locks directly.
     */
    private class SurfaceWebView extends android.webkit.WebView {

        public SurfaceWebView(Context context) {

            super(context);
        }

        public void drawWebView(Canvas canvas) {

            // Calls the base onDraw, bypassing the override, so the page is drawn onto the
            // caller's canvas rather than the surface.
            super.onDraw(canvas);
        }

        public void requestDraw() {

            forceDrawLock.readLock().lock();
            boolean inProgress = forceDrawInProgress;
            forceDrawLock.readLock().unlock();
            if (inProgress) {
                return;
            }
            // The draw runs on the UI thread; onDraw ignores its canvas argument and locks the
            // surface's own canvas, so null is passed.
            WebView.runOnUiThread(() -> {
                forceDrawLock.writeLock().lock();
                forceDrawInProgress = true;
                forceDrawLock.writeLock().unlock();
                try {
                    // A draw that throws still reaches the lines below, so the flag is always
                    // reset.
                    onDraw(null);
                } catch (Exception drawException) {
                    // Drawing errors are ignored.
                }
                forceDrawLock.writeLock().lock();
                forceDrawInProgress = false;
                forceDrawLock.writeLock().unlock();
            });
        }

        @Override
        protected void onDraw(Canvas nonHardwareCanvas) {

            // The reference is copied under the read lock and used unlocked, so setSurface is not
            // blocked for the length of a draw.
            surfaceLock.readLock().lock();
            Surface currentSurface = surface;
            surfaceLock.readLock().unlock();
            if (currentSurface == null || !renderingEnabled.get()) {
                return;
            }
            try {
                Canvas canvas = null;
                // On M and later a hardware-accelerated canvas is locked; earlier versions use a
                // software canvas over the whole surface.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canvas = currentSurface.lockHardwareCanvas();
                } else {
                    canvas = currentSurface.lockCanvas(null);
                }
                // CLEAR mode wipes the previous frame so transparent parts of the page do not show
                // stale pixels.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // The base draw places content at scrolled coordinates; with scrollY 200,
                // translate(0, -200) puts page y 200 at the surface's top edge.
                canvas.translate(-getScrollX(), -getScrollY());
                super.onDraw(canvas);
                // Posting hands the frame to the SurfaceTexture or ImageReader, which then fires
                // onFrameAvailable or onImageAvailable.
                currentSurface.unlockCanvasAndPost(canvas);
            } catch (Exception exception) {
                // Drawing errors are ignored.
            }
        }

        // Only events carrying pointer ID 1776 are passed on to the web view.
        @Override
        public boolean onFilterTouchEventForSecurity(MotionEvent event) {

            // Only the first pointer's ID is checked; any other event is reported as not handled.
            return event.getPointerId(0) == 1776 ? super.onFilterTouchEventForSecurity(event) : false;
        }

        @Override
        public boolean onHoverEvent(MotionEvent event) {

            return event.getPointerId(0) == 1776 ? super.onHoverEvent(event) : false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            return event.getPointerId(0) == 1776 ? super.onTouchEvent(event) : false;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {

            return event.getPointerId(0) == 1776 ? super.onGenericMotionEvent(event) : false;
        }

        @Override
        public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {

            // No pointer icon is shown.
            return null;
        }

        @Override
        public ActionMode startActionMode(ActionMode.Callback callback) {

            // Disable ActionMode
            return null;
        }

        @Override
        public ActionMode startActionMode(ActionMode.Callback callback, int type) {

            // Disable ActionMode
            return null;
        }
    }
}

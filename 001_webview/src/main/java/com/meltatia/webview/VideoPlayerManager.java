/*
 * Keeps one VideoPlayer per videoId, each drawing into a SurfaceTexture built on a texture id the
 * caller supplies, and reports player events back to the page as JavaScript calls through the
 * JavaScriptExecutor. playVideo hands unknown ids and top-bottom stereo videos to the Unity object
 * instead of playing them here. renderFrame first blanks every queued texture id and then, only
 * when renderOnDraw is set, renders all players. View updates can be switched off per manager or,
 * through a static flag, for all managers at once; either one stops renderFrame before it touches
 * any texture.
 */
package com.meltatia.webview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerManager implements VideoPlayer.VideoPlayerListener {

    /**
     * Keyed by videoId; createPlayer adds at most one player per id.
     */
    private HashMap<String, VideoPlayer> videoPlayers = new HashMap<>();
    private int viewportWidth;    
    private int viewportHeight;
    private JavaScriptExecutor javaScriptHost;
    /**
     * Texture ids to be painted black by the next renderFrame; every access synchronizes on the
     * list itself.
     */
    private List<Integer> pendingTextureIds = new ArrayList<>();
    private String unityObjectName;
    /**
     * When false, renderFrame only clears pending textures and never calls VideoPlayer.render.
     */
    private boolean renderOnDraw;
    /**
     * Last id given to playVideo or pauseVideo; clearVideoSource and enableViewUpdates use it to
     * pick the one player that needs a blank or redrawn frame.
     */
    private String currentVideoId;
    private boolean viewUpdatesEnabled = true;
    /**
     * Static, so shared by every manager; renderFrame does nothing if either this or the instance
     * flag is false.
     */
    private static boolean globalViewUpdatesEnabled = true;
    /**
     * The write lock guards changes to viewUpdatesEnabled; renderFrame holds the read lock for the
     * whole frame.
     */
    private ReentrantReadWriteLock viewUpdateLock = new ReentrantReadWriteLock();

    public VideoPlayerManager(int width, int height, JavaScriptExecutor javaScriptHost, String unityObjectName, boolean renderOnDraw) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        this.javaScriptHost = javaScriptHost;
        this.unityObjectName = unityObjectName;
        this.renderOnDraw = renderOnDraw;
    }

    /**
     * Unlike destroyAll, this also forgets currentVideoId, so a later enableViewUpdates has no
     * player to force-draw.
     */
    public void releaseAll() {
        for (VideoPlayer videoPlayer : videoPlayers.values()) {
            videoPlayer.destroy();
        }
        videoPlayers.clear();
        currentVideoId = null;
    }

    /**
     * An unknown videoId throws before any state changes.
     */
    public void clearVideoSource(String videoId) throws VideoPlayerNotFoundException {
        VideoPlayer videoPlayer = getPlayer(videoId);
        videoPlayer.clearSource();
        // If clearVideoSource is called for the current videoId, make sure to render
        // a blank frame to the texture in order to erase the currently renderered content.
        if (videoId.equals(currentVideoId)) {
            synchronized (pendingTextureIds) {
                pendingTextureIds.add(videoPlayer.getTexture());
            }
        }
    }

    public void destroyAll() {
        for (VideoPlayer videoPlayer : videoPlayers.values()) {
            videoPlayer.destroy();
        }
        videoPlayers.clear();
    }

    /**
     * currentVideoId is left as is; if it named this player, forceDrawCurrentVideo later finds
     * nothing and returns.
     */
    public void destroyVideoPlayer(String videoId) throws VideoPlayerNotFoundException {
        VideoPlayer videoPlayer = getPlayer(videoId);
        videoPlayer.destroy();
        videoPlayers.remove(videoId);
    }

    public void disableViewUpdates() {
        // Taking the write lock waits for any renderFrame holding the read lock, so once the flag
        // is set no new frame starts its work.
        viewUpdateLock.writeLock().lock();
        viewUpdatesEnabled = false;
        viewUpdateLock.writeLock().unlock();

        for (VideoPlayer videoPlayer : videoPlayers.values()) {
            videoPlayer.disableViewUpdates();
        }
    }

    public void enableViewUpdates() {
        viewUpdateLock.writeLock().lock();
        viewUpdatesEnabled = true;
        viewUpdateLock.writeLock().unlock();

        for (VideoPlayer videoPlayer : videoPlayers.values()) {
            videoPlayer.enableViewUpdates();
        }
        // The current video redraws right away instead of waiting for its next frame.
        forceDrawCurrentVideo();
    }

    // Makes the current video's player redraw its frame, if there is such a player.
    private void forceDrawCurrentVideo() {
        if (currentVideoId == null) {
            return;
        }
        VideoPlayer videoPlayer = videoPlayers.get(currentVideoId);
        if (videoPlayer == null) {
            return;
        }
        videoPlayer.forceDraw();
    }

    /**
     * The message is a JSON object with videoId, videoUrl, stereoMode, muted and loop; a missing
     * key throws JSONException. A repeat videoId returns the existing player and the new texture
     * is ignored.
     */
    public VideoPlayer createPlayer(String message, int texture) throws JSONException {
        JSONObject data = new JSONObject(message);
        String videoId = data.getString("videoId");
        VideoPlayer existingPlayer = videoPlayers.get(videoId);
        if (existingPlayer != null) {
            return existingPlayer;
        }
        // Queued so the next renderFrame paints the new texture black.
        synchronized(pendingTextureIds) {
            pendingTextureIds.add(texture);
        }
        String videoUrl = data.getString("videoUrl");
        String stereoMode = data.getString("stereoMode");
        boolean muted = data.getBoolean("muted");
        boolean loop = data.getBoolean("loop");
        SurfaceTexture surface = new SurfaceTexture(texture);
        // Buffer matches the viewport at creation; later viewport changes reach the player through
        // resize.
        surface.setDefaultBufferSize(viewportWidth, viewportHeight);
        VideoPlayer videoPlayer = new VideoPlayer(surface, texture, videoId, renderOnDraw);
        videoPlayer.setMuted(muted);
        videoPlayer.setLooping(loop);
        videoPlayer.setStereoMode(stereoMode);
        // This manager receives the player's events through the callbacks below.
        videoPlayer.addListener(this);
        videoPlayers.put(videoId, videoPlayer);
        return videoPlayer;
    }

    /**
     * Affects every manager and VideoPlayer at once, and unlike disableViewUpdates takes no lock.
     */
    public static void globallyDisableViewUpdates() {
        globalViewUpdatesEnabled = false;
        VideoPlayer.globallyDisableViewUpdates();
    }

    public static void globallyEnableViewUpdates() {
        globalViewUpdatesEnabled = true;
        VideoPlayer.globallyEnableViewUpdates();
    }

    @Override
    public void onCurrentTimeChanged(String videoId, float currentTime) {
        // The time goes through getJavaScriptLiteral; the videoId is placed between single quotes.
        javaScriptHost.executeJavaScript(String.format(
            "_VRDesktopBrowserAgent.videoManager.setCurrentTime('%s', %s)",
            videoId,
            javaScriptHost.getJavaScriptLiteral(currentTime)
        ));
    }

    @Override
    public void onDurationChanged(String videoId, float duration) {
        // nop
    }

    @Override
    public void onPlayStateChanged(String videoId, boolean playing) {
        javaScriptHost.executeJavaScript(String.format(
            "_VRDesktopBrowserAgent.videoManager.setPlayState('%s', %s)",
            videoId,
            playing ? "true" : "false"
        ));
    }

    @Override
    public void onVideoCompleted(String videoId) {
        javaScriptHost.executeJavaScript(String.format(
            "_VRDesktopBrowserAgent.videoManager.complete('%s')",
            videoId
        ));
    }

    public void pauseVideo(String videoId) throws VideoPlayerNotFoundException {
        VideoPlayer videoPlayer = getPlayer(videoId);
        videoPlayer.pause();
        // Pausing also makes this the current video.
        currentVideoId = videoId;
    }

    public void pauseAllVideos() {
        javaScriptHost.executeJavaScript(
            "_VRDesktopBrowserAgent.videoManager.pauseAll()"
        );
    }

    public void playVideo(String videoId, String videoUrl, String message) {
        // Set even when the id has no player yet. With no player, Unity gets
        // HandleInitialVideoPlayRequest with the raw message; a top-bottom player sends
        // HandleImmersiveVideoPlaybackRequested; otherwise the player plays videoUrl itself.
        currentVideoId = videoId;
        VideoPlayer videoPlayer = videoPlayers.get(videoId);
        if (videoPlayer == null) {
            UnityPlayer.UnitySendMessage(unityObjectName, "HandleInitialVideoPlayRequest", message);
        } else if (videoPlayer.getStereoMode().equals("top-bottom")) {
            UnityPlayer.UnitySendMessage(unityObjectName, "HandleImmersiveVideoPlaybackRequested", message);
        } else {
            videoPlayer.play(videoUrl);
        }
    }

    public void renderFrame() {
        // Held for the whole frame, so disableViewUpdates returns only after a running frame ends.
        viewUpdateLock.readLock().lock();
        try {
            if (!globalViewUpdatesEnabled || !viewUpdatesEnabled) {
                return;
            }
            // Each queued id is cleared once and the queue emptied; ids queued after this block
            // wait for the next frame.
            synchronized(pendingTextureIds) {
                for (int texture : pendingTextureIds) {
                    clearTexture(texture);
                }
                pendingTextureIds.clear();
            }
            if (!renderOnDraw) {
                return;
            }
            // An exception from one player stops the rest for this frame, but it is logged rather
            // than thrown, so the read lock is still released by the finally.
            try {
                for (VideoPlayer videoPlayer : videoPlayers.values()) {
                    videoPlayer.render();
                }
            } catch (Exception e) {
                Log.e("VideoPlayerManager", "An exception was thrown while a VideoPlayer was rendering", e);
            }
        } finally {
            viewUpdateLock.readLock().unlock();
        }
    }

    /**
     * The stored size also applies to players created later; top-bottom players keep their current
     * size.
     */
    public void resize(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
        for (VideoPlayer videoPlayer : videoPlayers.values()) {
            if (videoPlayer.getStereoMode().equals("top-bottom")) {
                continue;
            }
            videoPlayer.resize(width, height);
        }
    }

    public void seekVideo(String videoId, float time) throws VideoPlayerNotFoundException {
        VideoPlayer videoPlayer = getPlayer(videoId);
        videoPlayer.setCurrentTime(time);
    }

    /**
     * Unlike seekVideo, an unknown id does nothing here instead of throwing.
     */
    public void setVideoMuted(String videoId, boolean muted) {
        try {
            VideoPlayer videoPlayer = getPlayer(videoId);
            videoPlayer.setMuted(muted);
        } catch (VideoPlayerNotFoundException e) {
            // An unknown videoId is ignored.
        }
    }

    public void setVideoVolume(String videoId, float volume) {
        try {
            VideoPlayer videoPlayer = getPlayer(videoId);
            videoPlayer.setVolume(volume);
        } catch (VideoPlayerNotFoundException e) {
            // An unknown videoId is ignored.
        }
    }

    // Clears the texture by drawing black onto it.
    private void clearTexture(int textureId) {
        // Wraps the id in a temporary SurfaceTexture and Surface, posts one black canvas frame,
        // latches it into the texture with updateTexImage, then releases both wrappers;
        // updateTexImage needs the texture's GL context current on the calling thread.
        SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
        Surface surface = new Surface(surfaceTexture);
        Canvas canvas = surface.lockCanvas(null);  
        canvas.drawColor(Color.BLACK);
        surface.unlockCanvasAndPost(canvas);
        surfaceTexture.updateTexImage();
        surface.release();
        surfaceTexture.release();
    }

    /**
     * Lookup shared by the methods that reject unknown ids with VideoPlayerNotFoundException.
     */
    private VideoPlayer getPlayer(String videoId) throws VideoPlayerNotFoundException {
        VideoPlayer videoPlayer = videoPlayers.get(videoId);
        if (videoPlayer == null) {
            throw new VideoPlayerNotFoundException(String.format("No videoPlayer instance for the videoId %s", videoId));
        }
        return videoPlayer;
    }
}

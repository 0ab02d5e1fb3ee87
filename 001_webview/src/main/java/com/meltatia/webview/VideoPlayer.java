/*
 * Plays a video URL with Android's MediaPlayer into a Surface built on a caller-supplied
 * SurfaceTexture tied to a texture id. New frames are latched into the texture either at once from
 * onFrameAvailable, or, when deferFrameUpdates is set, only when render is called. play either
 * resumes the loaded URL or resets and prepares a new one asynchronously; onPrepared then reports
 * the duration, starts playback and starts a 250 ms timer that reports the current time. Each
 * listener event carries videoId. Immediate updates can be blocked per player under a read-write
 * lock or for all players through a static flag.
 */
package com.meltatia.webview;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoPlayer implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Set by destroy and read by timer ticks, both while holding the player's monitor.
     */
    private boolean destroyed;
    private SurfaceTexture surfaceTexture;
    /**
     * Set by requestFrame in deferred mode and cleared by render.
     */
    private boolean frameAvailable;
    private boolean looping;
    private MediaPlayer mediaPlayer;
    private boolean muted;
    private int textureId;
    /**
     * The URL currently loaded; play compares against it to choose resume or reload, and
     * clearSource nulls it so the next play always reloads.
     */
    private String sourceUrl;
    private Surface surface;
    /**
     * Kept while muted so unmuting restores it.
     */
    private float volume = 1.0F;
    private String videoId;
    /**
     * Only ever "none" or "top-bottom".
     */
    private String stereoMode = "none";
    /**
     * Seconds, set in onPrepared.
     */
    private float duration = 0.0F;
    /**
     * Seconds, last value published by the timer.
     */
    private float currentTime = 0.0F;
    private ArrayList<VideoPlayerListener> listeners = new ArrayList<>();
    /**
     * When true, the owner must call render to latch frames; SurfaceTexture.updateTexImage has to
     * run on the thread whose GL context owns the texture.
     */
    private boolean deferFrameUpdates;

    // View updates can be switched off for all players at once or per player.
    private static boolean viewUpdatesGloballyEnabled = true;
    private boolean viewUpdatesEnabled = true;
    /**
     * setters take the write lock, and requestFrame holds the read lock across its update, so a
     * toggle waits for any update in progress.
     */
    private ReentrantReadWriteLock viewLock = new ReentrantReadWriteLock();

    /**
     * The source is set later by play; the constructor only wires the surface, callbacks and audio
     * stream.
     */
    public VideoPlayer(SurfaceTexture surfaceTexture, int textureId, String videoId, boolean deferFrameUpdates) {
        this.surfaceTexture = surfaceTexture;
        this.textureId = textureId;
        this.surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        this.videoId = videoId;
        this.deferFrameUpdates = deferFrameUpdates;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public interface VideoPlayerListener {
        void onCurrentTimeChanged (String videoId, float currentTime);
        void onDurationChanged (String videoId, float duration);
        void onPlayStateChanged (String videoId, boolean isPlaying);
        void onVideoCompleted (String videoId);
    }

    public void addListener(VideoPlayerListener listener) {
        listeners.add(listener);
    }

    /**
     * Because sourceUrl becomes null, a later play with the same URL reloads it instead of
     * resuming.
     */
    public void clearSource() {
        pause();
        mediaPlayer.reset();
        sourceUrl = null;
    }

    /**
     * destroyed is set first, under the player's lock, so a timer tick either finishes its query
     * before the player is released or returns early instead of querying the released player.
     */
    public synchronized void destroy() {
        destroyed = true;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        stopTimer();
        mediaPlayer.reset();
        mediaPlayer.release();
        surface.release();
    }

    public void disableViewUpdates() {
        viewLock.writeLock().lock();
        viewUpdatesEnabled = false;
        viewLock.writeLock().unlock();
    }

    public void enableViewUpdates() {
        viewLock.writeLock().lock();
        viewUpdatesEnabled = true;
        viewLock.writeLock().unlock();
    }

    /**
     * Requests a frame update; when paused and not at the end, seeking to the current position
     * makes the decoder emit that frame again, which fires onFrameAvailable. At the end (duration
     * equal to position) nothing is sought.
     */
    public void forceDraw() {
        requestFrame();
        if (mediaPlayer.isPlaying()) {
            return;
        }
        int duration = mediaPlayer.getDuration();
        int currentPosition = mediaPlayer.getCurrentPosition();
        if (duration != currentPosition) {
            // Causes a single frame to become available.
            mediaPlayer.seekTo(currentPosition);
        }
    }

    public float getCurrentTime() {
        return currentTime;
    }

    public float getDuration() {
        return duration;
    }

    public String getStereoMode() {
        return stereoMode;
    }

    public int getTexture() {
        return textureId;
    }

    public String getVideoId() {
        return videoId;
    }

    public static void globallyDisableViewUpdates() {
        viewUpdatesGloballyEnabled = false;
    }

    public static void globallyEnableViewUpdates() {
        viewUpdatesGloballyEnabled = true;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void play(String sourceUrl) {
        try {
            // For example, play(a), pause(), play(a) resumes, while play(b) afterwards reloads.
            boolean resume = this.sourceUrl != null && this.sourceUrl.equals(sourceUrl);
            if (resume) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    // Looping is reapplied on every start, so a setLooping made while paused takes
                    // effect here.
                    mediaPlayer.setLooping(looping);
                    startTimer();
                    for (VideoPlayerListener listener : listeners) {
                        try {
                            listener.onPlayStateChanged(videoId, true);
                        } catch (Exception exception) {
                            Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onPlayStateChanged handler", exception);
                        }
                    }
                }
            } else {
                this.sourceUrl = sourceUrl;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    stopTimer();
                }
                // MediaPlayer accepts setDataSource only in its idle state, so the player is reset
                // first whatever state it was in.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(UnityPlayer.currentActivity.getApplicationContext(), Uri.parse(sourceUrl));
                // Returns at once; playback starts later in onPrepared.
                mediaPlayer.prepareAsync();
            }
        } catch(Exception exception) {
            Log.e("VideoPlayer", "An exception occurred while triggering video playback", exception);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopTimer();
        for (VideoPlayerListener listener : listeners) {
            try {
                listener.onVideoCompleted(videoId);
            } catch (Exception exception) {
                Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onVideoCompleted handler", exception);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("VideoPlayer", String.format("A MediaPlayer error occurred: %d, %d", what, extra));
        // Returning false makes MediaPlayer call onCompletion as well, so listeners get
        // onVideoCompleted after an error.
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestFrame();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // In top-bottom mode the texture buffer is sized to the video's own dimensions;
        // setStereoMode must run before preparing for this to apply.
        if (stereoMode.equals("top-bottom")) {
            resize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
        // Milliseconds to seconds, e.g. 90500 becomes 90.5.
        duration = mediaPlayer.getDuration() / 1000F;
        for (VideoPlayerListener listener : listeners) {
            try {
                listener.onDurationChanged(videoId, duration);
            } catch (Exception exception) {
                Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onDurationChanged handler", exception);
            }
        }
        mediaPlayer.start();
        mediaPlayer.setLooping(looping);
        startTimer();
        for (VideoPlayerListener listener : listeners) {
            try {
                listener.onPlayStateChanged(videoId, true);
            } catch (Exception exception) {
                Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onPlayStateChanged handler", exception);
            }
        }
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            stopTimer();
        }
    }

    /**
     * Only does work in deferred mode; the flag is cleared under the texture's monitor, the same
     * one requestFrame updates under.
     */
    public void render() {
        if (!deferFrameUpdates) {
            return;
        }
        if (!frameAvailable) {
            return;
        }
        synchronized (surfaceTexture) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
        }
    }

    public void resize(int width, int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    /**
     * The cast truncates, so 12.5 seconds seeks to 12500 ms and 0.0015 to 1 ms.
     */
    public void setCurrentTime(float time) {
        // The time is in seconds; seekTo() takes milliseconds.
        mediaPlayer.seekTo((int)(time * 1000));
    }

    /**
     * Any value other than "top-bottom" is stored as "none".
     */
    public void setStereoMode(String stereoMode) {
        if (stereoMode.equals("top-bottom")) {
            this.stereoMode = "top-bottom";
            return;
        }
        this.stereoMode = "none";
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Both channels get 0 when muted, otherwise the stored volume.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        float volume = muted ? 0.0F : this.volume;
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * The value is stored even while muted and applied on unmute.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (!muted) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void startTimer() {
        final long updateIntervalMs = 250L;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                float currentTime;
                // destroyed is checked under the same monitor destroy holds, so the query never
                // runs on a released player.
                synchronized (VideoPlayer.this) {
                    if (destroyed) {
                        return;
                    }
                    currentTime = mediaPlayer.getCurrentPosition() / 1000F;
                }
                // Publishes only changes; for example, two ticks that both read 1000 ms send
                // onCurrentTimeChanged once with 1.0.
                if (VideoPlayer.this.currentTime == currentTime) {
                    return;
                }
                VideoPlayer.this.currentTime = currentTime;
                for (VideoPlayerListener listener : listeners) {
                    try {
                        listener.onCurrentTimeChanged(videoId, VideoPlayer.this.currentTime);
                    } catch (Exception exception) {
                        Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onCurrentTimeChanged handler", exception);
                    }
                }
            }
        }, 0, updateIntervalMs);
    }

    private Timer timer;
    /**
     * Does nothing when no timer is running; the field is nulled so a later start creates a fresh
     * Timer.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * In deferred mode only the flag is set; otherwise the texture is updated now unless updates
     * are off globally or for this player, and the finally block releases the read lock on the
     * early returns too.
     */
    private void requestFrame() {
        if (deferFrameUpdates) {
            frameAvailable = true;
            return;
        }
        viewLock.readLock().lock();
        try {
            if (!viewUpdatesGloballyEnabled) {
                return;
            }
            if (!viewUpdatesEnabled) {
                return;
            }
            synchronized (surfaceTexture) {
                surfaceTexture.updateTexImage();
            }
        } finally {
            viewLock.readLock().unlock();
        }
    }
}

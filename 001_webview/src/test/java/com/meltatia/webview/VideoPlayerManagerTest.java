package com.meltatia.webview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerManagerTest {

    private static final String URL = "file:///sdcard/Movies/clip.mp4";
    private static final String OTHER_URL = "file:///sdcard/Movies/other.mp4";

    private final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();
    private VideoPlayerManager manager;

    @Before
    public void createManager() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new CustomUnityPlayer(activity);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(URL)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(OTHER_URL)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(shadow));
        manager = new VideoPlayerManager(640, 360, new JavaScriptExecutor() {
            public String getJavaScriptLiteral(float value) {
                return Float.toString(value);
            }
            public void executeJavaScript(String javaScript) {
                scripts.add(javaScript);
            }
        }, "WebView", false);
    }

    @Test
    public void playsVideosInPlaceOrHandsTheRequestToUnity() throws Exception {
        manager.playVideo("unknown", URL, "{\"videoId\":\"unknown\"}");
        manager.createPlayer(message("vr", "top-bottom"), 8);
        manager.playVideo("vr", URL, "{\"videoId\":\"vr\"}");
        VideoPlayer flat = manager.createPlayer(message("flat", "side-by-side"), 7);
        assertEquals("none", flat.getStereoMode());
        manager.playVideo("flat", URL, "{}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("WebView.HandleInitialVideoPlayRequest({\"videoId\":\"unknown\"})", "WebView.HandleImmersiveVideoPlaybackRequested({\"videoId\":\"vr\"})"), unityMessages());
        assertTrue(flat.isPlaying());
        assertEquals(3f, flat.getDuration(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitForScript("_VRDesktopBrowserAgent.videoManager.setCurrentTime('flat', 1.5)");

        manager.pauseVideo("flat");
        assertFalse(flat.isPlaying());
        manager.seekVideo("flat", 2.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2500, mediaPlayers.get(1).getCurrentPositionRaw());
        manager.playVideo("flat", URL, "{}");
        assertTrue(flat.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitForScript("_VRDesktopBrowserAgent.videoManager.complete('flat')");
        // Started once by preparing and once by resuming.
        assertEquals(2, Collections.frequency(new ArrayList<>(scripts), "_VRDesktopBrowserAgent.videoManager.setPlayState('flat', true)"));

        manager.clearVideoSource("flat");
        assertEquals(ShadowMediaPlayer.State.IDLE, mediaPlayers.get(1).getState());
        manager.destroyVideoPlayer("vr");
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayers.get(0).getState());
        manager.releaseAll();
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayers.get(1).getState());
        assertThrows(VideoPlayerNotFoundException.class, () -> manager.pauseVideo("flat"));
    }

    @Test
    public void anotherUrlStopsTheTimeUpdatesOfTheLastOne() throws Exception {
        manager.createPlayer(message("flat", "none"), 7);
        manager.playVideo("flat", URL, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        manager.playVideo("flat", OTHER_URL, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        manager.pauseVideo("flat");
        manager.seekVideo("flat", 2.5f);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(600);
        assertFalse(scripts.contains("_VRDesktopBrowserAgent.videoManager.setCurrentTime('flat', 2.5)"));
    }

    @Test
    public void muteKeepsTheVolumeForUnmuting() throws Exception {
        manager.createPlayer(message("flat", "none"), 7);
        manager.setVideoVolume("flat", 0.5f);
        manager.setVideoMuted("flat", true);
        assertEquals(0f, mediaPlayers.get(0).getLeftVolume(), 0f);
        manager.setVideoVolume("flat", 0.25f);
        assertEquals(0f, mediaPlayers.get(0).getLeftVolume(), 0f);
        manager.setVideoMuted("flat", false);
        assertEquals(0.25f, mediaPlayers.get(0).getRightVolume(), 0f);
    }

    @Test
    public void unknownVideoIdsThrowOrAreIgnored() throws Exception {
        assertThrows(VideoPlayerNotFoundException.class, () -> manager.pauseVideo("missing"));
        assertThrows(VideoPlayerNotFoundException.class, () -> manager.seekVideo("missing", 1f));
        assertThrows(VideoPlayerNotFoundException.class, () -> manager.clearVideoSource("missing"));
        assertThrows(VideoPlayerNotFoundException.class, () -> manager.destroyVideoPlayer("missing"));
        manager.setVideoMuted("missing", true);
        manager.setVideoVolume("missing", 0.5f);
        assertTrue(mediaPlayers.isEmpty());
    }

    @Test
    public void createPlayerKeepsAnExistingPlayerAndNeedsEveryKey() throws Exception {
        VideoPlayer player = manager.createPlayer(message("flat", "none"), 7);
        assertSame(player, manager.createPlayer("{\"videoId\":\"flat\"}", 9));
        assertThrows(JSONException.class, () -> manager.createPlayer("{\"videoId\":\"other\",\"videoUrl\":\"" + URL + "\"}", 9));
        assertEquals(1, mediaPlayers.size());
    }

    private static String message(String videoId, String stereoMode) {
        return "{\"videoId\":\"" + videoId + "\",\"videoUrl\":\"" + URL + "\",\"stereoMode\":\"" + stereoMode + "\",\"muted\":false,\"loop\":false}";
    }

    private List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void waitForScript(String script) throws InterruptedException {
        for (int i = 0; i < 100 && !scripts.contains(script); i++) {
            Thread.sleep(20);
        }
        assertTrue(scripts + " lacks " + script, scripts.contains(script));
    }
}

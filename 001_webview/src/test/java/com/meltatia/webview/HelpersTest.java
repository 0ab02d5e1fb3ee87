package com.meltatia.webview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.vr.ndk.base.GvrLayout;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private Activity activity;
    private CustomUnityPlayer player;

    @Before
    public void createUnityActivity() {
        activity = Robolectric.setupActivity(Activity.class);
        player = new CustomUnityPlayer(activity);
        activity.setContentView(player);
    }

    @Test
    public void bridgeHandsPageMessagesToItsHandlerAndLogs() {
        List<String> messages = new ArrayList<>();
        JavascriptBridge bridge = new JavascriptBridge("meltatiaBridge", messages::add);
        bridge.postMessage("{\"type\":\"greeting\"}");
        bridge.log("from the page");
        assertEquals(List.of("{\"type\":\"greeting\"}"), messages);
        assertEquals("from the page", ShadowLog.getLogsForTag("WebViewBridge").get(0).msg);
    }

    @Test
    public void permissionResultsReachTheListenersOfThatPermissionOnly() {
        List<String> results = new ArrayList<>();
        PermissionResultDispatcher dispatcher = new PermissionResultDispatcher();
        dispatcher.addListener(Manifest.permission.CAMERA, (name, granted) -> results.add("first " + name + " " + granted));
        dispatcher.addListener(Manifest.permission.CAMERA, (name, granted) -> results.add("second " + name + " " + granted));
        dispatcher.addListener(Manifest.permission.RECORD_AUDIO, (name, granted) -> results.add("audio " + granted));
        dispatcher.onPermissionsResult(3,
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        dispatcher.onPermissionsResult(4, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("audio true", "first android.permission.CAMERA false", "second android.permission.CAMERA false", "audio false"), results);
    }

    @Test
    public void utilsEnableVrAndFindInstalledApps() {
        assertSame(activity, UnityPlayer.currentActivity);
        Utils.enableVr();
        assertEquals("VR mode enabled for Activity", ShadowLog.getLogsForTag("AndroidCompat").get(0).msg);
        assertTrue(Utils.isAppInstalled(activity.getPackageName()));
        assertFalse(Utils.isAppInstalled("com.example.missing"));
    }

    @Test
    public void disablesTheFirstViewerMovementViewInsideTheGvrLayout() {
        View outsideView = movementView();
        GvrLayout gvrLayout = new GvrLayout(activity);
        FrameLayout inner = new FrameLayout(activity);
        View first = movementView();
        View second = movementView();
        inner.addView(new View(activity));
        inner.addView(first);
        gvrLayout.addView(inner);
        gvrLayout.addView(second);
        player.addView(outsideView);
        FrameLayout holder = new FrameLayout(activity);
        holder.addView(gvrLayout);
        player.addView(holder);

        GvrLayoutHelper.disableDaydreamViewerMovement();

        assertFalse(first.isEnabled());
        assertTrue(second.isEnabled());
        assertTrue(outsideView.isEnabled());
        assertTrue(ShadowLog.getLogsForTag("GvrLayoutHelper").isEmpty());
    }

    @Test
    public void viewerMovementHelperOnlyWarnsWhenNothingIsFound() {
        GvrLayoutHelper.disableDaydreamViewerMovement();
        player.addView(new GvrLayout(activity));
        GvrLayoutHelper.disableDaydreamViewerMovement();
        List<ShadowLog.LogItem> warnings = ShadowLog.getLogsForTag("GvrLayoutHelper");
        assertEquals("No GvrLayout found.", warnings.get(0).msg);
        assertEquals("No Daydream viewer movement view found.", warnings.get(1).msg);
    }

    @Test
    public void playerHidesThePointer() {
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 5, 0);
        assertEquals(PointerIcon.TYPE_CUSTOM, player.onResolvePointerIcon(hover, 0).getType());
    }

    // The VR SDK's own view that moves the Daydream viewer.
    private View movementView() {
        return new View(activity) {
            @Override
            public String toString() {
                return "cyt";
            }
        };
    }
}

package com.meltatia.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Shows an android.webkit.WebView (webView) in Unity's activity and reports to the instance's game
 * object. Subclasses change how webView is created and drawn through the protected hooks.
 */
public class WebView {

    /**
     * A global setting: TRUE or FALSE.
     */
    public enum BooleanSetting {
        TRUE,
        FALSE
    }

    /**
     * Whether navigation is enabled for every WebView.
     */
    public static BooleanSetting navigationEnabled = BooleanSetting.TRUE;

    protected android.webkit.WebView webView;

    private String gameObjectName;
    private StringAndObjectCallback popupHandler;
    private static ArrayList<WebView> instances = new ArrayList<>();

    public WebView(String gameObjectName, int x, int y, int width, int height, StringAndObjectCallback popupHandler, Message popupResultMessage) throws Exception {
        this.gameObjectName = gameObjectName;
        this.popupHandler = popupHandler;
        runOnUiThread(() -> {
            webView = createWebView();
            webView.getSettings().setJavaScriptEnabled(true);
            if (!isHardwareSurface()) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new ChromeClient());
            webView.setOnKeyListener(this::onKey);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            ((Activity) getContext()).addContentView(webView, layoutParams);
            // A popup's WebView joins the page that opened it.
            if (popupResultMessage != null) {
                ((android.webkit.WebView.WebViewTransport) popupResultMessage.obj).setWebView(webView);
                popupResultMessage.sendToTarget();
            }
            instances.add(this);
            sendUnityMessage("HandleInitFinished", "");
        });
    }

    /**
     * The current activity.
     */
    protected static Context getContext() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Runs the runnable on the UI thread.
     */
    protected static void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * Sends a message to this instance's game object.
     */
    protected void sendUnityMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(gameObjectName, method, message);
    }

    public void pause() {
        runOnUiThread(() -> webView.onPause());
    }

    public void resume() {
        runOnUiThread(() -> webView.onResume());
    }

    public void resize(int width, int height) {
        runOnUiThread(() -> {
            android.view.ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            webView.setLayoutParams(layoutParams);
        });
    }

    public static void pauseAll() {
        for (WebView instance : new ArrayList<>(instances)) {
            instance.pause();
        }
    }

    public static void resumeAll() {
        for (WebView instance : new ArrayList<>(instances)) {
            instance.resume();
        }
    }

    protected android.webkit.WebView createWebView() {
        return new android.webkit.WebView(getContext());
    }

    protected void drawWebView(Canvas canvas) {
        webView.draw(canvas);
    }

    protected boolean isHardwareSurface() {
        return true;
    }

    protected boolean isDialogEnabled() {
        return true;
    }

    protected boolean isNavigationEnabled() {
        return true;
    }

    protected boolean isHeaderEnabled() {
        return false;
    }

    protected boolean isAlwaysActive() {
        return false;
    }

    protected boolean getPreserveDrawingBuffer() {
        return false;
    }

    // The back key takes webView back in its history when navigation is enabled.
    private boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || !isNavigationEnabled() || !webView.canGoBack()) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            webView.goBack();
        }
        return true;
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (popupHandler == null) {
                return false;
            }
            popupHandler.callback(view.getHitTestResult().getExtra(), resultMsg);
            return true;
        }

        // Returning false lets the WebView show its own dialog; cancelling dismisses it.
        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
            return dismissDialog(result);
        }

        @Override
        public boolean onJsConfirm(android.webkit.WebView view, String url, String message, JsResult result) {
            return dismissDialog(result);
        }

        @Override
        public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return dismissDialog(result);
        }

        private boolean dismissDialog(JsResult result) {
            if (isDialogEnabled()) {
                return false;
            }
            result.cancel();
            return true;
        }
    }
}

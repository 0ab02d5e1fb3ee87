/*
 * Drives an off-screen GeckoView browser session for a Unity game object. It renders pages into an
 * OpenGL SurfaceTexture or a Vulkan ImageReader surface, passes pointer, touch, key and scroll
 * input to the session, and reports navigation, load, download, find and page messages back
 * through UnityPlayer.UnitySendMessage, addressed by the game object's name. A single static
 * GeckoRuntime is created lazily by getRuntime(), which also installs the built-in web extension.
 * Each constructor waits on that runtime before it opens its session, acquires the display and
 * registers itself in the static instance list. Static settings are held in the runtime settings
 * builder or the config file written at creation, so setPreferences and setXRContext only work
 * before the first getRuntime call. JavaScript reaches the page over the extension's top-level
 * port and is queued until that port connects.
 */
package com.meltatia.webview.gecko;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoResult.OnExceptionListener;
import org.mozilla.geckoview.GeckoResult.OnValueListener;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoVRManager;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.PanZoomController;
import org.mozilla.geckoview.ScreenLength;
import org.mozilla.geckoview.StorageController;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

/**
 * Acts as its own GeckoView content, navigation, progress, prompt and media-session delegate, as
 * the frame listener for both texture paths, and as the message and port delegate of the
 * extension, so every callback shares this object's fields.
 */
public class GeckoWebView implements GeckoSession.ContentDelegate, GeckoSession.NavigationDelegate, GeckoSession.ProgressDelegate, GeckoSession.PromptDelegate, ImageReader.OnImageAvailableListener, MediaSession.Delegate, SurfaceTexture.OnFrameAvailableListener, WebExtension.MessageDelegate, WebExtension.PortDelegate {
// Instance variables.
	// Private instance variables.
	private boolean audioMuted;
	/**
	 * Cached from onCanGoBack, and the next field from onCanGoForward, so canGoBack() and
	 * canGoForward() return the last value GeckoView reported without calling into the session.
	 */
	private boolean backAvailable;
	/**
	 * Only the false value is acted on after page loads: onPortMessage resends
	 * window._meltatiaConsoleEnabled = false each time the page agent reports ready.
	 */
	private boolean consoleMessageEventsEnabled;
	private boolean downloadsEnabled;
	/**
	 * When true, onPageStop sends the setting to the page agent again after every finished load,
	 * so it is kept across navigations.
	 */
	private boolean focusedInputFieldEventsEnabled;
	private boolean forwardAvailable;
	/**
	 * Set by onFrameAvailable in multi-threaded mode and cleared by render(), which then updates
	 * the texture on its own calling thread.
	 */
	private boolean frameAvailable;
	private boolean multiThreadedRenderingEnabled;
	/**
	 * Stays false through the session's initial blank page and is set by the first onPageStop.
	 * Until then onPageStart and onLocationChange do nothing, and captureScreenshot and
	 * getRawTextureData return empty data.
	 */
	private boolean pageLoaded;
	/**
	 * True from onPageStart to onPageStop; onProgressChange only sends progress while it is set.
	 */
	private boolean pageLoading;
	/**
	 * Set when a frame arrives while rendering is disabled, so setRenderingEnabled(true) can
	 * update the texture once for the frames that were missed.
	 */
	private boolean pendingFrameUpdate;
	private boolean renderingEnabled = true;
	private boolean vulkanEnabled;
	/**
	 * Each entry is {javaScript, resultCallbackId}, queued while no top-level extension port
	 * exists; onConnect replays them in the order they were added.
	 */
	private ArrayList<String[]> pendingJavaScripts = new ArrayList<String[]>();
	/**
	 * Active touches in the order they started. A pointer's index in this list is the pointer
	 * index encoded into ACTION_POINTER_DOWN and ACTION_POINTER_UP.
	 */
	private ArrayList<TouchPointer> touchPointers = new ArrayList<TouchPointer>();
	/**
	 * Multiplies the surface size and every incoming coordinate and delta, so input stays aligned
	 * with the scaled surface; zoomIn and zoomOut change it in steps of 0.1.
	 */
	private float zoomScale = 1.0f;
	private FileSelectionCallback fileSelectionHandler;
	private GeckoDisplay geckoDisplay;
	private GeckoSession geckoSession;
	private int height;
	/**
	 * The Android button from the last pointerDown. Hover moves reuse it as their button state, so
	 * a drag carries the pressed button; pointerUp sends 0 but leaves this value unchanged.
	 */
	private int mouseButton = MotionEvent.BUTTON_PRIMARY;
	private int width;
	private MediaSession mediaSession;
	/**
	 * getGeckoKeyCode uses this map to turn a plain character into a keycode.
	 */
	private KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
	/**
	 * Down time shared by all synthesized mouse events; it is reset on each ACTION_DOWN.
	 */
	private long pointerDownTime;
	private ImageReader imageReader;
	/**
	 * Decides how onNewSession handles popups; setPopupMode sets it by index.
	 */
	private PopupMode popupMode = PopupMode.LOAD_IN_ORIGINAL_WEBVIEW;
	private Surface surface;
	private SurfaceTexture surfaceTexture;
	private StringAndBooleanDelegateCallback scriptAlertHandler;
	private StringAndBooleanDelegateCallback scriptConfirmHandler;
	private StringAndObjectCallback popupHandler;
	private String gameObjectName;
	/**
	 * The last URL reported to Unity; emitUrlChanged skips any URL equal to it, so repeated
	 * location reports produce a single event.
	 */
	private String lastUrl = "";
	/**
	 * The URL from onPageStart. onPageStop reads and clears it to classify a failed load by its
	 * scheme.
	 */
	private String loadingUrl;
	/**
	 * The top-level frame's port to the built-in extension. It is null until onConnect and again
	 * after onDisconnect, and executeJavaScript queues while it is null.
	 */
	private WebExtension.Port webExtensionPort;

	// Private static variables.
	private static boolean audioFocusRecoveryEnabled = false;
	/**
	 * This flag and the next three are read by PermissionHandler when each request arrives, so a
	 * change applies to later requests from every instance.
	 */
	private static boolean autoplayEnabled;
	private static boolean cameraAndMicrophoneEnabled;
	private static boolean drmEnabled;
	private static boolean geolocationPermissionEnabled;
	/**
	 * Read by onLoadError on each bad-certificate error.
	 */
	private static boolean ignoreCertificateErrors;
	/**
	 * createSession uses private mode when this is false; sessions that already exist keep the
	 * mode they were created with.
	 */
	private static boolean storageEnabled = true;
	/**
	 * Hidden session that getAudioFocusSession creates once; every restoreAudioFocus call reuses
	 * it.
	 */
	private static GeckoSession audioFocusSession;
	/**
	 * Null until the first getRuntime call. The static setters test it to decide whether the live
	 * runtime must also be updated, and setPreferences and setXRContext refuse once it is set.
	 */
	private static GeckoResult<GeckoRuntime> runtimeResult;
	/**
	 * This mode and the override below are applied by createSession to sessions it builds with
	 * default settings.
	 */
	private static int userAgentMode;
	/**
	 * Instances whose setup has finished. The constructor's runtime callback adds each one and
	 * destroy removes it; the global setters, pauseAll and resumeAll walk this list.
	 */
	private static ArrayList<GeckoWebView> instances = new ArrayList<GeckoWebView>();
	/**
	 * Each setPreferences call replaces this map rather than merging into it. writeConfigFile
	 * merges it over the built-in preferences and then clears it.
	 */
	private static Map<String, String> pendingPreferences;
	/**
	 * Captures the quoted name up to the first closing quote: attachment; filename="report.pdf"
	 * gives report.pdf.
	 */
	private static Pattern contentDispositionPattern = Pattern.compile("filename=\"(.+?)\"");
	/**
	 * The percent-encoded form: filename*=UTF-8''my%20file.txt captures my%20file.txt, which
	 * onExternalResponse then decodes.
	 */
	private static Pattern utf8FileNamePattern = Pattern.compile("filename\\*=UTF\\-8''(.+)");
	/**
	 * Absolute cache paths written by copyAssetFile during this process, so toInternalStorageUrl
	 * copies each asset once per run even when an older copy exists.
	 */
	private static Set<String> extractedAssetPaths = new HashSet<String>();
	private static String userAgentOverride;
	private static WebExtension webExtension;
	/**
	 * Collects runtime settings until getRuntime builds them. After that, only the setters that
	 * also update the live settings reach the runtime.
	 */
	private static GeckoRuntimeSettings.Builder runtimeSettingsBuilder = new GeckoRuntimeSettings.Builder();
	/**
	 * Maps key names to Android keycodes. dispatchKey also treats any key found here as a special
	 * key sent as key events; other strings are typed as text.
	 */
	private final static HashMap<String, Integer> keyCodesByName = new HashMap<String, Integer>() {{
    	put("Alt", KeyEvent.KEYCODE_ALT_LEFT);
		put("CapsLock", KeyEvent.KEYCODE_CAPS_LOCK);
		put("Control", KeyEvent.KEYCODE_CTRL_LEFT);
		put("Fn", KeyEvent.KEYCODE_FUNCTION);
		put("Meta", KeyEvent.KEYCODE_META_LEFT);
		put("NumLock", KeyEvent.KEYCODE_NUM_LOCK);
		put("ScrollLock", KeyEvent.KEYCODE_SCROLL_LOCK);
		put("Shift", KeyEvent.KEYCODE_SHIFT_LEFT);
		put("Symbol", KeyEvent.KEYCODE_SYM);

		put("Enter", KeyEvent.KEYCODE_ENTER);
		put("Tab", KeyEvent.KEYCODE_TAB);

		put("ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN);
		put("ArrowLeft", KeyEvent.KEYCODE_DPAD_LEFT);
		put("ArrowRight", KeyEvent.KEYCODE_DPAD_RIGHT);
		put("ArrowUp", KeyEvent.KEYCODE_DPAD_UP);
		put("End", KeyEvent.KEYCODE_MOVE_END);
		put("Home", KeyEvent.KEYCODE_MOVE_HOME);
		put("PageDown", KeyEvent.KEYCODE_PAGE_DOWN);
		put("PageUp", KeyEvent.KEYCODE_PAGE_UP);

		put("Backspace", KeyEvent.KEYCODE_DEL);
		put("Clear", KeyEvent.KEYCODE_CLEAR);
		put("Delete", KeyEvent.KEYCODE_FORWARD_DEL);
		put("Insert", KeyEvent.KEYCODE_INSERT);

		put("Accept", KeyEvent.KEYCODE_DPAD_CENTER);
		put("ContextMenu", KeyEvent.KEYCODE_MENU);
		put("Escape", KeyEvent.KEYCODE_ESCAPE);
		put("Help", KeyEvent.KEYCODE_HELP);
		put("Pause", KeyEvent.KEYCODE_BREAK);
		put("Select", KeyEvent.KEYCODE_BUTTON_SELECT);
		put("ZoomIn", KeyEvent.KEYCODE_ZOOM_IN);
		put("ZoomOut", KeyEvent.KEYCODE_ZOOM_OUT);

		put("BrightnessDown", KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
		put("BrightnessUp", KeyEvent.KEYCODE_BRIGHTNESS_UP);
		put("Eject", KeyEvent.KEYCODE_MEDIA_EJECT);
		put("Power", KeyEvent.KEYCODE_POWER);
		put("PrintScreen", KeyEvent.KEYCODE_SYSRQ);
		put("Standby", KeyEvent.KEYCODE_SLEEP);
		put("WakeUp", KeyEvent.KEYCODE_WAKEUP);

		put("Convert", KeyEvent.KEYCODE_HENKAN);
		put("GroupNext", KeyEvent.KEYCODE_LANGUAGE_SWITCH);
		put("ModeChange", KeyEvent.KEYCODE_SWITCH_CHARSET);
		put("NonConvert", KeyEvent.KEYCODE_MUHENKAN);

		put("F1", KeyEvent.KEYCODE_F1);
		put("F2", KeyEvent.KEYCODE_F2);
		put("F3", KeyEvent.KEYCODE_F3);
		put("F4", KeyEvent.KEYCODE_F4);
		put("F5", KeyEvent.KEYCODE_F5);
		put("F6", KeyEvent.KEYCODE_F6);
		put("F7", KeyEvent.KEYCODE_F7);
		put("F8", KeyEvent.KEYCODE_F8);
		put("F9", KeyEvent.KEYCODE_F9);
		put("F10", KeyEvent.KEYCODE_F10);
		put("F11", KeyEvent.KEYCODE_F11);
		put("F12", KeyEvent.KEYCODE_F12);

		put("Call", KeyEvent.KEYCODE_CALL);
		put("Camera", KeyEvent.KEYCODE_CAMERA);
		put("CameraFocus", KeyEvent.KEYCODE_FOCUS);
		put("EndCall", KeyEvent.KEYCODE_ENDCALL);
		put("GoBack", KeyEvent.KEYCODE_BACK);
		put("GoHome", KeyEvent.KEYCODE_HOME);
		put("HeadsetHook", KeyEvent.KEYCODE_HEADSETHOOK);
		put("Notification", KeyEvent.KEYCODE_NOTIFICATION);
		put("VoiceDial", KeyEvent.KEYCODE_VOICE_ASSIST);

		put("ChannelDown", KeyEvent.KEYCODE_CHANNEL_DOWN);
		put("ChannelUp", KeyEvent.KEYCODE_CHANNEL_UP);
		put("MediaFastForward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		put("MediaPause", KeyEvent.KEYCODE_MEDIA_PAUSE);
		put("MediaPlay", KeyEvent.KEYCODE_MEDIA_PLAY);
		put("MediaPlayPause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		put("MediaRecord", KeyEvent.KEYCODE_MEDIA_RECORD);
		put("MediaRewind", KeyEvent.KEYCODE_MEDIA_REWIND);
		put("MediaStop", KeyEvent.KEYCODE_MEDIA_STOP);
		put("MediaTrackNext", KeyEvent.KEYCODE_MEDIA_NEXT);
		put("MediaTrackPrevious", KeyEvent.KEYCODE_MEDIA_PREVIOUS);

		put("AudioVolumeDown", KeyEvent.KEYCODE_VOLUME_DOWN);
		put("AudioVolumeMute", KeyEvent.KEYCODE_VOLUME_MUTE);
		put("AudioVolumeUp", KeyEvent.KEYCODE_VOLUME_UP);
		put("MicrophoneVolumeMute", KeyEvent.KEYCODE_MUTE);

		put("Decimal", KeyEvent.KEYCODE_NUMPAD_DOT);
		put("Multiply", KeyEvent.KEYCODE_NUMPAD_MULTIPLY);
		put("Add", KeyEvent.KEYCODE_NUMPAD_ADD);
		put("Clear", KeyEvent.KEYCODE_CLEAR);
		put("Divide", KeyEvent.KEYCODE_NUMPAD_DIVIDE);
		put("Subtract", KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
		put("Separator", KeyEvent.KEYCODE_NUMPAD_COMMA);
	}};
	/**
	 * Schemes that onPageStop treats as standard; a failed load of any other scheme is reported as
	 * failed instead of finished.
	 */
	private final static List<String> standardUriSchemes = Arrays.asList("http", "https", "file", "about", "jar");
	/**
	 * The caller's event-type int indexes this array in declaration order: 0 END, 1 START, 2 MOVE,
	 * 3 CANCEL.
	 */
	private final static TouchEventType[] touchEventTypes = TouchEventType.values();

	// Static methods and constructor.
	public static void clearAllData() {
		// Waits for the runtime, creating it on first use, before clearing every kind of stored
		// data.
		runOnUiThread(() -> {
			getRuntime().then(new OnValueListener<GeckoRuntime, Void> () {
				@Nullable
				public GeckoResult<Void> onValue(GeckoRuntime runtime) {
					runtime.getStorageController().clearData(StorageController.ClearFlags.ALL);
					return GeckoResult.fromValue(null);
				}
			});
		});
	}
	public static void ensureBuiltInExtension(final String uri, final String id) {
		// Uses the same runtime wait as clearAllData, so the call runs only after the runtime and
		// its own extension install have settled.
		runOnUiThread(() -> {
			getRuntime().then(new OnValueListener<GeckoRuntime, Void> () {
				@Nullable
				public GeckoResult<Void> onValue(GeckoRuntime runtime) {
					runtime.getWebExtensionController().ensureBuiltIn(uri, id);
					return GeckoResult.fromValue(null);
				}
			});
		});
	}
	public static void globallySetUserAgent(final boolean mobile) {
		// The override is cleared so the chosen mode takes effect. Both values are also stored, so
		// later sessions from createSession get them too.
		userAgentMode = mobile ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP;
		userAgentOverride = null;
		for (GeckoWebView instance : instances) {
			instance.geckoSession.getSettings().setUserAgentMode(userAgentMode);
			instance.geckoSession.getSettings().setUserAgentOverride(null);
		}
	}
	public static void globallySetUserAgent(final String userAgent) {
		// The stored mode stays as it is, and the override applies on top of it for current and
		// later sessions.
		userAgentOverride = userAgent;
		for (GeckoWebView instance : instances) {
			instance.geckoSession.getSettings().setUserAgentOverride(userAgent);
		}
	}
	public static void pauseAll() {
		// A copy is iterated, so changes to the shared list during the loop cannot interrupt it.
		ArrayList<GeckoWebView> instancesClone = (ArrayList<GeckoWebView>) instances.clone();
		for (GeckoWebView instance : instancesClone) {
			instance.pause();
		}
	}
	public static void restoreAudioFocus() {
		runOnUiThread(() -> {
			// Each call loads this page into the shared hidden session again, which starts Web
			// Audio playback there without touching any visible webview.
			getAudioFocusSession().then(new OnValueListener<GeckoSession, Void>() {
				@Override
				public GeckoResult<Void> onValue(GeckoSession session) {
					// Plays a barely audible tone with the Web Audio API.
					String html = (
						"<body>" +
							"<script>" +
								"const context = new AudioContext();" +
								"const oscillator = context.createOscillator();" +
								"oscillator.type = 'sine';" +
								"oscillator.frequency.setValueAtTime(10, context.currentTime);" +

								"const volume = context.createGain();" +
								"oscillator.connect(volume);" +
								"volume.connect(context.destination);" +

								"volume.gain.value = 0.001;" +
								"oscillator.start();" +

								// Keep a global reference to the context.
								"window.context = context;" +
							"</script>" +
						"</body>"
					);
					// The page is passed as inline data, so loading it needs no file or network
					// request.
					GeckoSession.Loader loader = new GeckoSession.Loader().data(html, "text/html");
					session.load(loader);
					return GeckoResult.fromValue(null);
				}
			});
		});
	}
	public static void resumeAll() {
		// Iterates a copy for the same reason as pauseAll.
		ArrayList<GeckoWebView> instancesClone = (ArrayList<GeckoWebView>) instances.clone();
		for (GeckoWebView instance : instancesClone) {
			instance.resume();
		}
	}
	public static void setAudioFocusRecoveryEnabled(boolean enabled) {
		// Read by triggerAudioFocusRecovery, which does nothing while this is false.
		audioFocusRecoveryEnabled = enabled;
	}
	public static void setAutoplayEnabled(boolean enabled) {
		autoplayEnabled = enabled;
	}
	public static void setCameraAndMicrophoneEnabled(boolean enabled) {
		cameraAndMicrophoneEnabled = enabled;
	}
	public static void setConsoleOutputEnabled(final boolean enabled) {
		// The builder keeps the value for a runtime not yet created; if a runtime exists, its live
		// settings are updated once it is ready. runtimeResult is read directly, so this call
		// never creates the runtime.
		runtimeSettingsBuilder.consoleOutput(enabled);
		if (runtimeResult != null) {
			runtimeResult.then(new OnValueListener<GeckoRuntime, Void> () {
				@Nullable
				public GeckoResult<Void> onValue(GeckoRuntime runtime) {
					runtime.getSettings().setConsoleOutputEnabled(enabled);
					return GeckoResult.fromValue(null);
				}
			});
		}
	}
	public static void setDebugLoggingEnabled(final boolean enabled) {
		// Only stored in the builder, so it has an effect only when called before the runtime is
		// created.
		runtimeSettingsBuilder.debugLogging(enabled);
	}
	public static void setDrmEnabled(boolean enabled) {
		// Checked when a page requests media key system access.
		drmEnabled = enabled;
	}
	public static void setEnterpriseRootsEnabled(final boolean enabled) {
		// Uses the same two-step update as setConsoleOutputEnabled: builder for a future runtime,
		// live settings for an existing one.
		runtimeSettingsBuilder.enterpriseRootsEnabled(enabled);
		if (runtimeResult != null) {
			runtimeResult.then(new OnValueListener<GeckoRuntime, Void> () {
				@Nullable
				public GeckoResult<Void> onValue(GeckoRuntime runtime) {
					runtime.getSettings().setEnterpriseRootsEnabled(enabled);
					return GeckoResult.fromValue(null);
				}
			});
		}
	}
	/**
	 * Gates both Android location permission requests and page geolocation requests in
	 * PermissionHandler.
	 */
	public static void setGeolocationPermissionEnabled(boolean enabled) {
		geolocationPermissionEnabled = enabled;
	}
	public static void setIgnoreCertificateErrors(boolean ignore) {
		ignoreCertificateErrors = ignore;
	}
	public static void setRemoteDebuggingEnabled(final boolean enabled) {
		runtimeSettingsBuilder.remoteDebuggingEnabled(enabled);
		if (runtimeResult != null) {
			runtimeResult.then(new OnValueListener<GeckoRuntime, Void> () {
				@Nullable
				public GeckoResult<Void> onValue(GeckoRuntime runtime) {
					runtime.getSettings().setRemoteDebuggingEnabled(enabled);
					return GeckoResult.fromValue(null);
				}
			});
		}
	}
	public static void setStorageEnabled(boolean enabled) {
		// Turning storage off also clears all stored data. Only sessions created afterwards use
		// private mode.
		storageEnabled = enabled;
		if (!enabled) {
			clearAllData();
		}
	}

	/**
	 * Sets Gecko preferences, which can be found at about:config.
	 * Note: this must be called before the GeckoView runtime has been created.
	 *
	 * @return true if the preferences were set successfully and false otherwise
	 */
	public static boolean setPreferences(Map<String, String> preferences) {
		if (runtimeResult == null) {
			// Returns true while deferring: getRuntime applies the map when it writes the config
			// file. Once the runtime exists, this returns false and stores nothing.
			pendingPreferences = preferences;
			return true;
		}
		return false;
	}

	/**
	 * Sets the external XR context. This must be called before the GeckoView runtime has been created.
	 *
	 * @return true if the external context was set successfully and false otherwise
	 */
	public static boolean setXRContext(long context) {
		if (runtimeResult == null) {
			// Has to run before the runtime starts, which is why it is refused once runtimeResult
			// exists.
			GeckoVRManager.setExternalContext(context);
			return true;
		}
		return false;
	}

	public GeckoWebView(String gameObjectName, int openGLTexture, int width, int height, boolean multiThreadedRenderingEnabled, boolean vulkanEnabled, StringAndObjectCallback popupHandler, final GeckoSession session) {
		checkTrialExpiration();
		this.gameObjectName = gameObjectName;
		this.multiThreadedRenderingEnabled = multiThreadedRenderingEnabled;
		this.vulkanEnabled = vulkanEnabled;
		this.width = width;
		this.height = height;
		this.popupHandler = popupHandler;
		// Vulkan output goes through an ImageReader whose images onImageAvailable turns into
		// Vulkan images. OpenGL output wraps the caller's texture id in a SurfaceTexture.
		if (vulkanEnabled) {
			initImageReader(width, height);
		}
		else {
			initSurfaceTexture(openGLTexture, width, height);
		}
		// Captured because the listener below is an anonymous class, where this would refer to the
		// listener.
		final GeckoWebView thisInstance = this;
		runOnUiThread(() -> {
			// A session passed in, such as one made by onNewSession for a popup, is not opened
			// here. Only a session created here is opened, once the runtime is ready.
			final boolean existingSessionProvided = session != null;
			geckoSession = existingSessionProvided ? session : createSession(null);
			geckoSession.setContentDelegate(thisInstance);
			geckoSession.setMediaSessionDelegate(thisInstance);
			geckoSession.setPermissionDelegate(new PermissionHandler());
			geckoSession.setPromptDelegate(thisInstance);
			geckoSession.setNavigationDelegate(thisInstance);
			geckoSession.setProgressDelegate(thisInstance);
			// The session has no on-screen view, so its text input gets a new View that is never
			// shown; dispatchKey later asks this text input for an input connection.
			geckoSession.getTextInput().setView(new View(getContext()));
			getRuntime().then(new OnValueListener<GeckoRuntime, Void>() {
				@Nullable
				public GeckoResult<Void> onValue(GeckoRuntime runtime) {
					if (!existingSessionProvided) {
						geckoSession.open(runtime);
					}
					// webExtension is null if the extension install in getRuntime failed. This
					// registers this object for the ports the extension opens, and onConnect keeps
					// the top-level one.
					geckoSession.getWebExtensionController().setMessageDelegate(webExtension, thisInstance, "meltatia.browserAgent");
					// The display exists only from this point, so updateSurface calls made earlier
					// did nothing; the call below hands over the current surface and scaled size.
					geckoDisplay = geckoSession.acquireDisplay();
					updateSurface();
					// Added only after setup is complete, so the global setters and pauseAll never
					// reach an instance whose session is still unset.
					instances.add(thisInstance);
					// Signals Unity that the webview is ready for use.
					sendUnityMessage("HandleInitFinished", "");
					return GeckoResult.fromValue(null);
				}
			});
		});
	}

// Public methods.
	public void captureScreenshot(final ByteArrayCallback callback) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Before the first page stop there is nothing to capture, so the callback gets an
				// empty array at once; a failed capture gets the same empty array.
				if (!pageLoaded) {
					callback.callback(new ByteArrayCallbackResult(new byte[] {}));
					return;
				}
				geckoDisplay.capturePixels().then(new OnValueListener<Bitmap, Void>() {
					@Nullable
					public GeckoResult<Void> onValue(Bitmap bitmap) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Encoded as PNG at quality 100; the bitmap is recycled only after its
						// bytes have been copied out.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						callback.callback(new ByteArrayCallbackResult(byteArray));
						bitmap.recycle();
						return GeckoResult.fromValue(null);
					}
				}, new OnExceptionListener<Void>() {
					public GeckoResult<Void> onException(Throwable exception) {
						Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + exception);
						callback.callback(new ByteArrayCallbackResult(new byte[] {}));
						return GeckoResult.fromValue(null);
					}
				});
			}
		});
	}
	public boolean canGoBack() {
		return backAvailable;
	}
	public boolean canGoForward() {
		return forwardAvailable;
	}
	public void clearFindMatches() {
		geckoSession.getFinder().clear();
	}
	public void click(final int unscaledX, final int unscaledY, boolean preventStealingFocus) {
		// Coordinates are scaled to the surface: at zoomScale 0.9, (500, 200) becomes (450, 180).
		final int x = scaleCoordinate(unscaledX);
		final int y = scaleCoordinate(unscaledY);
		if (preventStealingFocus) {
			// This path goes through the page agent, so it is queued while no port is connected
			// and never calls the session's input path.
			executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.click(%d, %d);", x, y), null);
		}
		else {
			runOnUiThread(() -> {
				// One MotionEvent is reused. Its action changes from down to up, then to a hover
				// move at (0, 0), so the last pointer position the session sees is the corner and
				// not the click point.
				MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
				geckoSession.getPanZoomController().onMouseEvent(event);
				event.setAction(MotionEvent.ACTION_UP);
				geckoSession.getPanZoomController().onMouseEvent(event);
				event.setAction(MotionEvent.ACTION_HOVER_MOVE);
				event.setLocation(0, 0);
				geckoSession.getPanZoomController().onMotionEvent(event);
			});
		}
	}
	public void destroy() {
		// Removed first, on the caller's thread, so global setters and pauseAll stop reaching this
		// instance before teardown runs.
		instances.remove(this);

		runOnUiThread(() -> {
			// Teardown order: deactivate and stop the page, tell the display its surface is gone
			// before releasing it, then close the session.
			geckoSession.setActive(false);
			geckoSession.stop();
			geckoDisplay.surfaceDestroyed();
			geckoSession.releaseDisplay(geckoDisplay);
			geckoSession.close();
			// Closing can end playback, so audio focus recovery runs here if it is enabled.
			triggerAudioFocusRecovery("GeckoSession closed");
		});
	}
	public void executeJavaScript(String javaScript, String resultCallbackId) {
		// Scripts sent before a top-level port exists wait in pendingJavaScripts; onConnect calls
		// this method again for each of them.
		if (webExtensionPort == null) {
			pendingJavaScripts.add(new String[] {javaScript, resultCallbackId});
			return;
		}
		try {
			// The posted message has type "meltatia.executeJavaScript", the script, and a
			// resultCallbackId that is left out when null.
			JSONObject message = new JSONObject();
			message.put("type", "meltatia.executeJavaScript");
			message.put("javaScript", javaScript);
			if (resultCallbackId != null) {
				message.put("resultCallbackId", resultCallbackId);
			}
			webExtensionPort.postMessage(message);
		}
		catch (JSONException e) {
			Log.e("3D WebView", "A JSONException occurred.", e);
		}
	}
	public void find(String text, boolean forward, final String resultCallbackId) {
		// 0 searches forward; the backwards flag is the only flag ever set.
		int flags = forward ? 0 : GeckoSession.FINDER_FIND_BACKWARDS;
		geckoSession.getFinder().find(text, flags).then(new OnValueListener<GeckoSession.FinderResult, Void>() {
			@Nullable
			public GeckoResult<Void> onValue(GeckoSession.FinderResult result) {
				// GeckoView's current match is 1-based, but Unity gets a 0-based index: 5 matches
				// with the second one selected gives "id,5,1".
				String serializedResult = String.format("%s,%d,%d", resultCallbackId, result.total, result.current - 1);
				sendUnityMessage("HandleFindResult", serializedResult);
				return GeckoResult.fromValue(null);
			}
		}, new OnExceptionListener<Void>() {
			public GeckoResult<Void> onException(Throwable exception) {
				Log.e("3D WebView", "An exception occurred while calling SessionFinder.find: " + exception);
				// A failed search reports zero matches and index zero for the same callback id.
				sendUnityMessage("HandleFindResult", resultCallbackId + ",0,0");
				return GeckoResult.fromValue(null);
			}
		});
	}
	public GeckoSession getGeckoSession() {
		// An alias of getNativeWebView.
		return getNativeWebView();
	}
	public GeckoSession getNativeWebView() {
		return geckoSession;
	}
	public void getRawTextureData(final ByteArrayCallback callback) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Follows the same empty-array rule as captureScreenshot.
				if (!pageLoaded) {
					callback.callback(new ByteArrayCallbackResult(new byte[] {}));
					return;
				}
				geckoDisplay.capturePixels().then(new OnValueListener<Bitmap, Void>() {
					@Nullable
					public GeckoResult<Void> onValue(Bitmap bitmap) {
						Matrix matrix = new Matrix();
						// Flips the image vertically about its center, so the first row in the
						// buffer is the bitmap's bottom row.
						matrix.postScale(1, -1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
						Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						// Uses four bytes per pixel: a 100 by 50 bitmap needs 20000 bytes.
						// copyPixelsToBuffer writes the raw pixels with no header.
						int bufferSize = bitmap.getWidth() * flippedBitmap.getHeight() * 4;
						ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
						flippedBitmap.copyPixelsToBuffer(buffer);
						callback.callback(new ByteArrayCallbackResult(buffer.array()));
						return GeckoResult.fromValue(null);
					}
				}, new OnExceptionListener<Void>() {
					public GeckoResult<Void> onException(Throwable exception) {
						Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + exception);
						callback.callback(new ByteArrayCallbackResult(new byte[] {}));
						return GeckoResult.fromValue(null);
					}
				});
			}
		});
	}
	public void goBack() {
		geckoSession.goBack();
	}
	public void goForward() {
		geckoSession.goForward();
	}
	public void keyDown(String key, int modifiers) {
		// keyDown sends only the down half and keyUp only the up half; sendKey sends both halves.
		dispatchKey(key, true, false, modifiers);
	}
	public void keyUp(String key, int modifiers) {
		dispatchKey(key, false, true, modifiers);
	}
	public void loadHtml(String html) {
		// The HTML is written to a cache file named by its MD5 and loaded by file URL, so
		// identical HTML reuses the same file.
		String url = writeBytesToCacheUrl(html.getBytes());
		loadUrl(url);
	}
	public void loadUrl(String url) {
		loadUrl(url, null);
	}
	public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
		runOnUiThread(() -> {
			// Asset URLs are rewritten to cached copies before loading; other URLs pass through
			// unchanged.
			GeckoSession.Loader loader = new GeckoSession.Loader().uri(toInternalStorageUrl(url));
			if (additionalHttpHeaders != null) {
				// The unrestricted header filter is chosen so the caller's extra headers are sent
				// without the default filtering.
				loader.additionalHeaders(additionalHttpHeaders).headerFilter(GeckoSession.HEADER_FILTER_UNRESTRICTED_UNSAFE);
			}
			geckoSession.load(loader);
		});
	}
	public void movePointer(int unscaledX, int unscaledY, boolean pointerLeave) {
		// Leaving the webview is sent as a hover move to (0, 0).
		if (pointerLeave) {
			unscaledX = 0;
			unscaledY = 0;
		}
		// Hover moves carry the button from the last pointerDown as their button state.
		dispatchMouseEvent(MotionEvent.ACTION_HOVER_MOVE, unscaledX, unscaledY, mouseButton);
	}

// GeckoView delegate methods.
	@Override
	public void onActivated(GeckoSession session, MediaSession mediaSession) {
		// The mute state from setAudioMuted is applied again here, so a media session activated
		// after setAudioMuted(true) is muted too.
		this.mediaSession = mediaSession;
		if (mediaSession.isActive() && audioMuted) {
			try {
				mediaSession.muteAudio(audioMuted);
			}
			catch (Exception e) {
				Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + e);
			}
		}
	}
	@Override
	public void onDeactivated(GeckoSession session, MediaSession mediaSession) {
		// Only the media session this object holds is cleared, so deactivating an older session
		// leaves a newer one in place.
		if (this.mediaSession == mediaSession) {
			this.mediaSession = null;
		}
		// Deactivation here and a pause in onPause both run audio focus recovery, which does
		// nothing unless it is enabled.
		triggerAudioFocusRecovery("MediaSession deactivated");
	}
	@Override
	public void onPause(GeckoSession session, MediaSession mediaSession) {
		triggerAudioFocusRecovery("MediaSession paused");
	}
	@Override
	public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onAlertPrompt(GeckoSession session, final GeckoSession.PromptDelegate.AlertPrompt prompt) {
		final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
		// With no handler the alert is dismissed at once. Otherwise the result stays pending until
		// the handler calls back, and the handler's boolean is ignored.
		if (scriptAlertHandler == null) {
			result.complete(prompt.dismiss());
		}
		else {
			scriptAlertHandler.callback(prompt.message, new BooleanCallback() {
				@Override
				public void callback(boolean unusedParam) {
					result.complete(prompt.dismiss());
				}
			});
		}
		return result;
	}
	@Override
	public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onBeforeUnloadPrompt(GeckoSession session, final GeckoSession.PromptDelegate.BeforeUnloadPrompt prompt) {
		final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
		// Leave-page prompts are always allowed, so a page cannot hold up navigation.
		result.complete(prompt.confirm(AllowOrDeny.ALLOW));
		return result;
	}
	@Override
	public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onButtonPrompt(GeckoSession session, final GeckoSession.PromptDelegate.ButtonPrompt prompt) {
		final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
		// With no handler a confirm counts as cancelled. From the handler, true confirms with the
		// positive button and false dismisses.
		if (scriptConfirmHandler == null) {
			result.complete(prompt.dismiss());
		}
		else {
			scriptConfirmHandler.callback(prompt.message, new BooleanCallback() {
				@Override
				public void callback(boolean confirm) {
					if (confirm) {
						result.complete(prompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.POSITIVE));
					}
					else {
						result.complete(prompt.dismiss());
					}
				}
			});
		}
		return result;
	}
	@Override
	public void onCanGoBack(@NonNull GeckoSession session, boolean canGoBack) {
		backAvailable = canGoBack;
	}
	@Override
	public void onCanGoForward(@NonNull GeckoSession session, boolean canGoForward) {
		forwardAvailable = canGoForward;
	}
	@Override
	public void onCloseRequest(GeckoSession session) {
		sendUnityMessage("HandleCloseRequested", "");
	}
	@Nullable
	@Override
	public void onConnect(@NonNull WebExtension.Port port) {
		// Every port gets this object as its delegate, so messages from any frame reach
		// onPortMessage, but only the top-level frame's port is used to send.
		port.setDelegate(this);
		if (port.sender.isTopLevel()) {
			webExtensionPort = port;
			if (pendingJavaScripts.size() > 0) {
				// The queue is copied and emptied before replaying. The port is already set, so
				// each replayed script is posted at once instead of being queued again.
				ArrayList<String[]> javaScriptTuples = (ArrayList<String[]>) pendingJavaScripts.clone();
				pendingJavaScripts.clear();
				for (String[] tuple : javaScriptTuples) {
					executeJavaScript(tuple[0], tuple[1]);
				}
			}
		}
	}
	@Override
	public void onCrash(GeckoSession session) {
		Log.e("3D WebView", "The GeckoSession notified that it crashed.");
		sendUnityMessage("HandleTerminated", "CRASHED");
	}
	@Override
	public void onDisconnect(@NonNull WebExtension.Port port) {
		// A disconnect of any other port is ignored. After the top-level port closes, scripts
		// queue until the next connect.
		if (port == webExtensionPort) {
			webExtensionPort = null;
		}
	}
	@Override
	public void onExternalResponse(GeckoSession session, WebResponse response) {
		// Handle PDFs.
		if (response.uri.indexOf(".pdf") != -1) {
			// Any URI containing ".pdf" counts as a PDF. The whole body is read into memory,
			// written to a content-named cache file and shown through the generated viewer page,
			// whether or not downloads are enabled.
			try (InputStream inputStream = response.body) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[10 * 1024]; // 10 Kb
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				byte[] bytes = outputStream.toByteArray();
				String fileUrl = writeBytesToCacheUrl(bytes);
				loadHtml(PdfViewerPage.createHtml(fileUrl));
			}
			catch (IOException exception) {
				Log.e("3D WebView", "An exception occurred while downloading the PDF.", exception);
			}
			return;
		}
		// If downloads are disabled, then the HandleDownloadProgressChanged Unity message is not sent.
		if (!downloadsEnabled) {
			return;
		}
		// File name priority: the quoted filename in Content-Disposition, then the filename* form
		// decoded, then the last segment of the URL path, and finally a generated name.
		String contentType = response.headers.get("content-type");
		String contentDisposition = response.headers.get("content-disposition");
		String serverSpecifiedFileName = null;
		if (contentDisposition != null) {
			Matcher fileNameMatcher = contentDispositionPattern.matcher(contentDisposition);
			if (fileNameMatcher.find()) {
				serverSpecifiedFileName = fileNameMatcher.group(1);
			} else {
				fileNameMatcher = utf8FileNamePattern.matcher(contentDisposition);
				if (fileNameMatcher.find()) {
					String urlEncodedFileName = fileNameMatcher.group(1);
					// Decoding errors are ignored and leave the file name unset.
					try {
						// For example, my%20file.txt becomes "my file.txt".
						serverSpecifiedFileName = URLDecoder.decode(urlEncodedFileName, "UTF-8");
					}
					catch (UnsupportedEncodingException encodingException) {}
				}
			}
		}
		String fileName = serverSpecifiedFileName;
		if (fileName == null) {
			// Data and blob URLs don't provide a usable file name, so a generated one is used for them.
			if (!response.uri.startsWith("data:") && !response.uri.startsWith("blob:")) {
				try {
					URL url = new URL(response.uri);
					String path = url.getPath();
					if (path != "") {
						String[] pathComponents = url.getPath().split("/");
						fileName = pathComponents.length > 1 ? pathComponents[pathComponents.length - 1] : path;
					}
				}
				catch (MalformedURLException e) {
					Log.e("3D WebView", "MalformedURLException while preparing a download", e);
				}
			}
		}
		if (fileName != null) {
			// Only the last path component is used so that the file is written directly in the downloads folder.
			fileName = new File(fileName).getName();
			// Reducing to the base name turns ../x into x. The "/" path above becomes empty and is
			// dropped here, which leads to a generated name.
			if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
				fileName = null;
			}
		}
		if (fileName == null) {
			// nanoTime gives a name such as download-123456789 that changes from call to call.
			fileName = "download-" + System.nanoTime();
		}
		// Downloads are saved under the app's cache directory.
		String outputDirectory = getContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/downloads";
		String filePath = outputDirectory + "/" + fileName;
		// Counts clashes with existing files. Each new candidate is built from the unchanged
		// fileName, so a second clash gives "report (2).tar.gz", not "report (1) (2).tar.gz".
		int numberOfRemoves = 0;
		while (new File(filePath).exists()) {
			numberOfRemoves++;
			String additionalCharacters = String.format(" (%d)", numberOfRemoves);
			// The suffix goes before the first dot: report.tar.gz becomes report (1).tar.gz, and a
			// name with no dot gets the suffix at its end.
			int endOfNamePosition = fileName.indexOf(".");
			String modifiedFileName;
			if (endOfNamePosition == -1) {
				modifiedFileName = fileName + additionalCharacters;
			}
			else {
				modifiedFileName = fileName.substring(0, endOfNamePosition) + additionalCharacters + fileName.substring(endOfNamePosition);
			}
			filePath = outputDirectory + "/" + modifiedFileName;
		}
		try {
			// Unity gets two events with the same Id: a PROGRESS event at 0 before copying, then
			// SUCCESS or FAIL at 1. Type is the enum's ordinal.
			JSONObject json = new JSONObject();
			json.put("ContentType", contentType);
			json.put("FilePath", filePath);
			json.put("Id", UUID.randomUUID().toString());
			json.put("Progress", 0);
			json.put("Type", DownloadEventType.PROGRESS.ordinal());
			json.put("Url", response.uri);
			sendUnityMessage("HandleDownloadProgressChanged", json.toString());
			boolean fileCopyFailed = false;
			try {
				// The body is copied on the calling thread, so this method returns only after the
				// download is fully written or has failed.
				saveStreamToFile(response.body, filePath);
			}
			catch (IOException e) {
				Log.e("3D WebView", "An IOException occurred while processing a download", e);
				fileCopyFailed = true;
			}
			json.put("Progress", 1);
			json.put("Type", fileCopyFailed ? DownloadEventType.FAIL.ordinal() : DownloadEventType.SUCCESS.ordinal());
			sendUnityMessage("HandleDownloadProgressChanged", json.toString());
		}
		catch (JSONException e) {
			Log.e("3D WebView", "A JSONException occurred while processing a download", e);
		}
	}
	@Override
	public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onFilePrompt(GeckoSession session, final GeckoSession.PromptDelegate.FilePrompt prompt) {
		// With no handler the prompt is dismissed at once.
		if (fileSelectionHandler == null) {
			return GeckoResult.fromValue(prompt.dismiss());
		}
		final GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
		try {
			JSONObject json = new JSONObject();
			json.put("AcceptFilters", new JSONArray(Arrays.asList(prompt.mimeTypes)));

			MeltatiaCallback<String[]> continueCallback = new MeltatiaCallback<String[]>() {
				public void callback(String[] filePaths) {
					// The handler's plain file paths are turned into file URIs for GeckoView.
					Uri[] fileUris = new Uri[filePaths.length];
					for (int i = 0; i < filePaths.length; i++) {
						fileUris[i] = Uri.fromFile(new File(filePaths[i]));
					}
					result.complete(prompt.confirm(getContext(), fileUris));
				}
			};
			BooleanCallback cancelCallback = new BooleanCallback() {
				@Override
				public void callback(boolean unusedParam) {
					result.complete(prompt.dismiss());
				}
			};

			json.put("MultipleAllowed", prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.MULTIPLE);
			fileSelectionHandler.callback(json.toString(), continueCallback, cancelCallback);
		}
		catch (JSONException e) {
			Log.e("3D WebView", "An exception occurred while emitting the FileSelectionRequested event.", e);
			result.complete(prompt.dismiss());
		}
		return result;
	}
	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		try {
			// Vulkan mode has no SurfaceTexture, so frames are ignored there.
			if (surfaceTexture == null) {
				return;
			}
			// With multi-threaded rendering, the texture is updated in render() instead.
			if (multiThreadedRenderingEnabled) {
				// This only flags the frame; render() does the update later on the thread that
				// calls it.
				frameAvailable = true;
			}
			// If rendering is disabled, the texture is updated when rendering is enabled again.
			else if (!renderingEnabled) {
				pendingFrameUpdate = true;
			}
			else {
				// The lock orders texture updates with render(), setRenderingEnabled and the
				// buffer resize in updateSurfaceSize.
				synchronized (surfaceTexture) {
					surfaceTexture.updateTexImage();
				}
			}
		}
		catch (Exception e) {
			Log.e("3D WebView", "An unexpected exception occurred in onFrameAvailable", e);
		}
	}
	@Override
	public void onImageAvailable(ImageReader reader) {
		// The reader holds one image at a time, so each image has to be closed before the next
		// frame can be delivered.
		Image image = reader.acquireNextImage();
		HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
		long imageNativePointer = createVulkanImage(hardwareBuffer);
		image.close(); // After closing, the image/hardwareBuffer become invalid.
		// The native pointer is sent as an unsigned decimal string so all 64 bits survive; for
		// example, -1 would be sent as 18446744073709551615.
		sendUnityMessage("HandleTextureChanged", Long.toUnsignedString(imageNativePointer));
	}
	@Override
	public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
		// Handle certificate errors when they're configured to be ignored.
		if (error.code == WebRequestError.ERROR_SECURITY_BAD_CERT && ignoreCertificateErrors) {
			// With certificate errors ignored, the load is answered with a replacement page whose
			// script adds a certificate exception and reloads, and no failure reaches Unity.
			return GeckoResult.fromValue("data:text/html,<script>document.addCertException(true);location.reload()</script>");
		}

		// The failed URI is reported as the current URL before the failure event is sent.
		emitUrlChanged(uri);
		sendUnityMessage("HandleLoadFailed", "");
		return null;
	}
	@Override
	public void onKill(GeckoSession session) {
		Log.e("3D WebView", "The GeckoSession notified that it was killed by the operating system.");
		sendUnityMessage("HandleTerminated", "KILLED");
	}
	@Override
	public void onLocationChange(GeckoSession session, String url) {
		// Ignored until the first page stop, so the initial blank page never reaches Unity.
		if (pageLoaded) {
			emitUrlChanged(url);
		}
	}
	@Override
	public GeckoResult<GeckoSession> onNewSession(@NonNull GeckoSession session, @NonNull String uri) {
		// LOAD_IN_ORIGINAL_WEBVIEW loads the popup URL here and returns no session.
		// LOAD_IN_NEW_WEBVIEW gives the popup handler an unopened session with this session's
		// settings and returns it. NOTIFY_WITHOUT_LOADING passes only the URL, with a null
		// session.
		switch (popupMode) {
			case LOAD_IN_ORIGINAL_WEBVIEW:
				loadUrl(uri);
				return GeckoResult.fromValue(null);
			case LOAD_IN_NEW_WEBVIEW:
				GeckoSession popupSession = createSession(geckoSession.getSettings());
				popupHandler.callback(uri, popupSession);
				return GeckoResult.fromValue(popupSession);
			case NOTIFY_WITHOUT_LOADING:
				popupHandler.callback(uri, null);
				return GeckoResult.fromValue(null);
			default:
				Log.e("3D WebView", String.format("Unrecognized popup mode: %s", popupMode));
				return GeckoResult.fromValue(null);
		}
	}
	@Override
	public void onPageStart(@NonNull GeckoSession session, @NonNull String url) {
		if (!pageLoaded) {
			// The page start event for the initial blank page load is ignored.
			return;
		}
		// Stored for onPageStop, which checks this URL's scheme if the load fails.
		this.loadingUrl = url;
		pageLoading = true;
		emitUrlChanged(url);
		sendUnityMessage("HandleLoadStarted", "");
	}
	@Override
	public void onPageStop(@NonNull GeckoSession session, boolean success) {
		// The first stop belongs to the initial blank page; it only marks the webview ready for
		// later events.
		if (!pageLoaded) {
			pageLoaded = true;
			return;
		}
		String loadingUrl = this.loadingUrl;
		this.loadingUrl = null;
		pageLoading = false;
		if (!success) {
			boolean isCustomUriScheme = loadingUrl != null
				// Assume custom if the URL doesn't start with any of the known schemes.
				&& !standardUriSchemes.stream().anyMatch(scheme -> loadingUrl.startsWith(scheme + ":"));
			// A failed load of a custom URI scheme triggers a LoadFailed event instead of LoadFinished.
			if (isCustomUriScheme) {
				sendUnityMessage("HandleLoadFailed", "");
				return;
			}
		}
		sendUnityMessage("HandleLoadFinished", "");
		// Sent again after each finished load so the setting applies to the new page.
		if (focusedInputFieldEventsEnabled) {
			executeJavaScript("_meltatiaInternal?.browserAgent.setFocusedInputFieldEventsEnabled(true)", null);
		}
	}
	@Override
	public void onPortMessage(@NonNull Object messageObject, @NonNull WebExtension.Port port) {
		String message = messageObject.toString();
		// When the page agent reports ready, the console switch is resent if console events are
		// off; the ready message itself is not forwarded.
		if (message.equals("meltatia.webview.gecko.browserAgentReady")) {
			if (!consoleMessageEventsEnabled) {
				executeJavaScript("window._meltatiaConsoleEnabled = false;", null);
			}
		}
		// Page transparency messages are not forwarded.
		else if (!message.contains("meltatia.webview.pageTransparencyDetermined")) {
			// Every other port message is passed to Unity unchanged.
			emitMessage(message);
		}
	}
	@Override
	public void onProgressChange(@NonNull GeckoSession session, int progressPercent) {
		if (!pageLoading) {
			return;
		}
		// For example, 42 percent becomes 0.42.
		double progress = ((float) progressPercent) / 100;
		sendUnityMessage("HandleLoadProgressUpdate", String.valueOf(progress));
	}

// Remaining public methods, sorted alphabetically.
	public void pause() {
		// Rendering stops before the session is deactivated. resume does the reverse: it
		// reactivates first, then re-enables rendering, which also passes the surface to the
		// display again.
		setRenderingEnabled(false);
		geckoSession.setActive(false);
	}
	public void pointerDown(int unscaledX, int unscaledY, int mouseButton) {
		// Unity's 0, 1 and 2 become the primary, secondary and tertiary buttons; the result is
		// stored for later hover moves.
		mouseButton = toGeckoMouseButton(mouseButton);
		this.mouseButton = mouseButton;
		dispatchMouseEvent(MotionEvent.ACTION_DOWN, unscaledX, unscaledY, mouseButton);
	}
	public void pointerUp(int unscaledX, int unscaledY, int mouseButton) {
		// A release always has button state 0, whichever button was pressed.
		dispatchMouseEvent(MotionEvent.ACTION_UP, unscaledX, unscaledY, 0);
	}
	public void reload() {
		geckoSession.reload();
	}
	public void render() {
		// This method is only needed in multi-threaded rendering mode.
		if (!multiThreadedRenderingEnabled) {
			return;
		}
		// The flag is cleared inside the lock, so a frame arriving during the update sets it again
		// and is handled on the next call.
		if (renderingEnabled && frameAvailable && surfaceTexture != null) {
			synchronized (surfaceTexture) {
				frameAvailable = false;
				surfaceTexture.updateTexImage();
			}
		}
	}
	public void resize(int width, int height) {
		// The stored size is unscaled; updateSurfaceSize applies zoomScale to it.
		this.width = width;
		this.height = height;
		updateSurfaceSize();
	}
	public void resume() {
		geckoSession.setActive(true);
		setRenderingEnabled(true);
	}
	/**
	 * Scrolls the page by the given deltas.
	 */
	public void scroll(final int unscaledDeltaX, final int unscaledDeltaY) {
		runOnUiThread(() -> {
			// Scrolls the page by a smooth programmatic scroll; the four-argument overload sends a
			// wheel event at a pointer position instead.
			final int scaledDeltaX = scaleCoordinate(unscaledDeltaX);
			final int scaledDeltaY = scaleCoordinate(unscaledDeltaY);
			geckoSession.getPanZoomController().scrollBy(
				ScreenLength.fromPixels(scaledDeltaX),
				ScreenLength.fromPixels(scaledDeltaY),
				PanZoomController.SCROLL_BEHAVIOR_AUTO
			);
		});
	}
	public void scroll(int unscaledDeltaX, int unscaledDeltaY, int unscaledPointerX, int unscaledPointerY) {
		// The deltas become wheel axis values in dispatchMouseEvent.
		dispatchMouseEvent(MotionEvent.ACTION_SCROLL, unscaledPointerX, unscaledPointerY, 0, unscaledDeltaX, unscaledDeltaY);
	}
	public void sendKey(String key) {
		dispatchKey(key, true, true, 0);
	}
	public void sendTouchEvent(int touchId, int eventTypeInt, int unscaledPointX, int unscaledPointY, float radiusX, float radiusY, float rotationAngle, float pressure) {
		// eventTypeInt indexes touchEventTypes; for example, 1 is START.
		TouchEventType touchEventType = touchEventTypes[eventTypeInt];
		TouchPointer pointer = touchPointers.stream().filter(p -> p.properties.id == touchId).findAny().orElse(null);
		// A START for a touch already down, or any other type for an unknown touch id, is logged
		// and dropped, so touchPointers only holds touches that properly started.
		if (pointer != null && touchEventType == TouchEventType.START) {
			Log.w("3D WebView", String.format("IWithTouch.SendTouchEvent() was called with TouchEventType.Start for touch ID %d, but that touch has already started. So, it will be ignored.", touchId));
			return;
		}
		if (pointer == null) {
			if (touchEventType != TouchEventType.START) {
				Log.w("3D WebView", String.format("IWithTouch.SendTouchEvent() was called with type %s for touch ID %d, but that touch has not yet started. So, it will be ignored.", touchEventType.toString(), touchId));
				return;
			}
			// A new touch is a finger with its own down time and joins the end of the list.
			pointer = new TouchPointer();
			pointer.downTime = SystemClock.uptimeMillis();
			pointer.properties = new MotionEvent.PointerProperties();
			pointer.properties.id = touchId;
			pointer.properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
			pointer.coords = new MotionEvent.PointerCoords();
			touchPointers.add(pointer);
		}
		pointer.coords.x = scaleCoordinate(unscaledPointX);
		pointer.coords.y = scaleCoordinate(unscaledPointY);
		pointer.coords.pressure = pressure > 0 ? pressure : 1; // Default pressure when a non-positive value is passed in.
		// Only radiusX is used, as the contact size.
		pointer.coords.size = radiusX > 0 ? radiusX : 1; // Default size when a non-positive value is passed in.
		int touchPointerIndex = touchPointers.indexOf(pointer);
		int action = 0;
		switch (touchEventType) {
			case END:
				// With one active touch the end is a plain ACTION_UP. Otherwise the index is
				// packed above the action: lifting pointer 1 of 2 gives (1 << 8) + 6 = 262.
				action = touchPointers.size() == 1 ? MotionEvent.ACTION_UP : (touchPointerIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_UP;
				break;
			case START:
				// In the same way, a second finger starting at index 1 gives (1 << 8) + 5 = 261,
				// while a lone first finger gives ACTION_DOWN.
				action = touchPointers.size() == 1 ? MotionEvent.ACTION_DOWN : (touchPointerIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT) + MotionEvent.ACTION_POINTER_DOWN;
				break;
			case MOVE:
				action = MotionEvent.ACTION_MOVE;
				break;
			case CANCEL:
				action = MotionEvent.ACTION_CANCEL;
				break;
			default:
				Log.e("3D WebView", "Unrecognized TouchEventType: " + eventTypeInt);
				return;
		}
		// Every active touch is included with its latest coordinates, and the event's down time is
		// the oldest touch's.
		MotionEvent.PointerProperties[] pointerPropertiesArray = touchPointers.stream().map(p -> p.properties).toArray(MotionEvent.PointerProperties[]::new);
		MotionEvent.PointerCoords[] pointerCoordsArray = touchPointers.stream().map(p -> p.coords).toArray(MotionEvent.PointerCoords[]::new);
		MotionEvent event = MotionEvent.obtain(
			touchPointers.get(0).downTime, SystemClock.uptimeMillis(), action, touchPointers.size(),
			pointerPropertiesArray, pointerCoordsArray, 0, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0
		);
		// The event is built on the calling thread and only dispatched on the UI thread.
		runOnUiThread(() -> geckoSession.getPanZoomController().onTouchEvent(event));
		// Removed only after the event is built, so a lifting pointer is still part of its own up
		// event.
		if (touchEventType == TouchEventType.END || touchEventType == TouchEventType.CANCEL) {
			touchPointers.remove(pointer);
		}
	}
	public void setAudioMuted(boolean muted) {
		// The value is kept even when no media session is active, and onActivated applies it
		// later.
		audioMuted = muted;
		if (mediaSession == null || !mediaSession.isActive()) {
			return;
		}
		try {
			mediaSession.muteAudio(this.audioMuted);
		}
		catch (Exception e) {
			Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + e);
		}
	}
	public void setConsoleMessageEventsEnabled(boolean enabled) {
		consoleMessageEventsEnabled = enabled;
		// Sent at once, or queued until a port exists. When false, it is also resent each time the
		// page agent reports ready.
		executeJavaScript("window._meltatiaConsoleEnabled = " + enabled + ";", null);
	}
	public void setDownloadsEnabled(boolean enabled) {
		downloadsEnabled = enabled;
	}
	public void setFileSelectionHandler(FileSelectionCallback callback) {
		fileSelectionHandler = callback;
	}
	public void setFocused(boolean focused) {
		// The session is assigned on the UI thread after construction, so it can still be null
		// here.
		if (geckoSession != null) {
			geckoSession.setFocused(focused);
		}
	}
	public void setFocusedInputFieldEventsEnabled(boolean enabled) {
		focusedInputFieldEventsEnabled = enabled;
		// Only enabling sends a script. Disabling stops the resend after each load but does not
		// tell the current page.
		if (enabled) {
			executeJavaScript("_meltatiaInternal?.browserAgent.setFocusedInputFieldEventsEnabled(true)", null);
		}
	}
	public void setPopupMode(int popupModeIndex) {
		// The index follows declaration order: 0 load in the original webview, 1 load in a new
		// webview, 2 notify only.
		popupMode = PopupMode.values()[popupModeIndex];
	}
	public void setRenderingEnabled(boolean enabled) {
		renderingEnabled = enabled;
		if (enabled) {
			// pendingFrameUpdate is only set on the OpenGL path, so a SurfaceTexture exists
			// whenever this update runs.
			if (pendingFrameUpdate) {
				pendingFrameUpdate = false;
				synchronized (surfaceTexture) {
					surfaceTexture.updateTexImage();
				}
			}
			// Pass the surface and its size to the display again.
			runOnUiThread(() -> updateSurface());
		}
	}
	public void setScriptAlertHandler(StringAndBooleanDelegateCallback callback) {
		scriptAlertHandler = callback;
	}
	public void setScriptConfirmHandler(StringAndBooleanDelegateCallback callback) {
		scriptConfirmHandler = callback;
	}
	public void setSurface(Surface surface) {
		// Replaces the render target; the display receives it on the UI thread with the current
		// scaled size.
		this.surface = surface;
		runOnUiThread(() -> updateSurface());
	}
	public void setUserAgent(boolean mobile) {
		// Changes only this instance; globallySetUserAgent also changes the defaults for new
		// sessions.
		int mode = mobile ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP;
		geckoSession.getSettings().setUserAgentMode(mode);
	}
	public void setUserAgent(String customUserAgentString) {
		geckoSession.getSettings().setUserAgentOverride(customUserAgentString);
	}
	public void stopLoad() {
		runOnUiThread(() -> {
			geckoSession.stop();
		});
	}
	public void zoomIn() {
		// Lowers the scale by 0.1, down to a floor of 0.1: 1.0 becomes 0.9, a 1000-pixel-wide
		// surface becomes 900 pixels, and input coordinates shrink by the same factor.
		zoomScale = Math.max(zoomScale - 0.1f, 0.1f);
		updateSurfaceSize();
	}
	public void zoomOut() {
		// Has no upper bound: 1.0 becomes 1.1, and a 1000-pixel-wide surface becomes 1100 pixels
		// wide.
		zoomScale = zoomScale + 0.1f;
		updateSurfaceSize();
	}

// Native methods.
	private native long createVulkanImage(Object hardwareBuffer);

// Helper methods.
	private void copyAssetDirectory(String assetDirectoryRelativePath, String cacheDirectoryAbsolutePath) throws IOException {
		// Recursively mirrors an asset directory into the cache. An entry that lists children is
		// treated as a directory, and anything else is copied as a file.
		AssetManager assetManager = getContext().getAssets();
		String[] assetsAndSubdirectoryNames = assetManager.list(assetDirectoryRelativePath);
		for (String fileOrDirectoryName : assetsAndSubdirectoryNames) {
			// An empty relative path means the asset root, so the child name is used as is: ""
			// with index.html gives index.html, and "web" gives web/index.html.
			String fileAssetRelativePath =
				assetDirectoryRelativePath.length() == 0
					? fileOrDirectoryName
					: assetDirectoryRelativePath + "/" + fileOrDirectoryName;
			String[] childNames = assetManager.list(fileAssetRelativePath);
			if (childNames.length > 0) {
				String childCacheDirectoryAbsolutePath = cacheDirectoryAbsolutePath + "/" + fileOrDirectoryName;
				copyAssetDirectory(fileAssetRelativePath, childCacheDirectoryAbsolutePath);
			}
			else {
				copyAssetFile(fileAssetRelativePath, cacheDirectoryAbsolutePath, fileOrDirectoryName);
			}
		}
	}
	private void copyAssetFile(String fileAssetRelativePath, String cacheDirectoryAbsolutePath, String fileName) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = getContext().getAssets().open(fileAssetRelativePath);
		}
		catch (FileNotFoundException e) {
			// Assets that can't be opened are skipped.
			return;
		}
		File outFile = new File(cacheDirectoryAbsolutePath, fileName);
		File outFileDirectory = outFile.getParentFile();
		if (outFileDirectory != null) {
			// Creates parent directories as needed before writing.
			outFileDirectory.mkdirs();
		}
		FileOutputStream outputStream = new FileOutputStream(outFile);
		byte[] buffer = new byte[1024];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, read);
		}
		inputStream.close();
		outputStream.flush();
		outputStream.close();
		// Recorded so toInternalStorageUrl knows this file was refreshed during the current run.
		extractedAssetPaths.add(outFile.getAbsolutePath());
	}
	private KeyEvent createKeyEvent(int action, int keyCode, int keyModifiers) {
		int metaState = 0;
		// Bit 0 is Shift, bit 1 Ctrl, bit 2 Alt and bit 3 Meta, so modifiers 5 gives Shift plus
		// Alt; higher bits are ignored.
		if ((keyModifiers & (1 << 0)) > 0) metaState |= KeyEvent.META_SHIFT_ON;
		if ((keyModifiers & (1 << 1)) > 0) metaState |= KeyEvent.META_CTRL_ON;
		if ((keyModifiers & (1 << 2)) > 0) metaState |= KeyEvent.META_ALT_ON;
		if ((keyModifiers & (1 << 3)) > 0) metaState |= KeyEvent.META_META_ON;
		long eventTime = SystemClock.uptimeMillis();
		// The same time serves as the down time and the event time, with a repeat count of 0.
		return new KeyEvent(eventTime, eventTime, action, keyCode, 0, metaState);
	}
	private GeckoSession createSession(GeckoSessionSettings settings) {
		// Null settings mean a fresh configuration built from the static storage and user-agent
		// state; popups pass the parent's settings instead.
		if (settings == null) {
			GeckoSessionSettings.Builder settingsBuilder = new GeckoSessionSettings.Builder();
			settingsBuilder.usePrivateMode(!storageEnabled);
			settingsBuilder.userAgentMode(userAgentMode);
			settingsBuilder.userAgentOverride(userAgentOverride);
			// Media is suspended while the session is inactive, so pause() also suspends playback.
			settingsBuilder.suspendMediaWhenInactive(true);
			settings = settingsBuilder.build();
		}
		GeckoSession session = new GeckoSession(settings);
		session.getPanZoomController().setScrollFactor(1);
		return session;
	}
	private void dispatchKey(final String key, final boolean keyDown, final boolean keyUp, final int modifiers) {
		runOnUiThread(() -> {
			// A fresh input connection is requested for each key; whether one exists decides if
			// text can be committed.
			InputConnection inputConnection = geckoSession.getTextInput().onCreateInputConnection(new EditorInfo());
			boolean isSpecialCharacter = keyCodesByName.containsKey(key);
			int keyCode = getGeckoKeyCode(key);
			if (inputConnection != null) {
				// Regular characters with no modifier or only Shift are committed as text.
				if (isSpecialCharacter || modifiers > 0 && modifiers != 1) {
					if (keyDown) {
						inputConnection.sendKeyEvent(createKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
					}
					if (keyUp) {
						inputConnection.sendKeyEvent(createKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
					}
				}
				else if (keyDown) {
					inputConnection.commitText(key, 1);
				}
			}
			else {
				// Without an input connection, every key, text included, goes through onKeyDown
				// and onKeyUp with the looked-up keycode.
				if (keyDown) {
					geckoSession.getTextInput().onKeyDown(keyCode, createKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
				}
				if (keyUp) {
					geckoSession.getTextInput().onKeyUp(keyCode, createKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
				}
			}
		});
	}
	private void dispatchMouseEvent(final int eventType, final int unscaledX, final int unscaledY, final int buttonState) {
		// Events that are not scrolls pass zero scroll deltas.
		dispatchMouseEvent(eventType, unscaledX, unscaledY, buttonState, 0, 0);
	}
	private void dispatchMouseEvent(final int eventType, final int unscaledX, final int unscaledY, final int buttonState, int unscaledScrollDeltaX, int unscaledScrollDeltaY) {
		runOnUiThread(() -> {
			// Each press starts a new down time, which the later moves and the release share.
			if (eventType == MotionEvent.ACTION_DOWN) {
				pointerDownTime = SystemClock.uptimeMillis();
			}
			MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
			// Mouse events always use a single pointer with id 1.
			properties.id = 1;
			properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
			MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
			coords.x = scaleCoordinate(unscaledX);
			coords.y = scaleCoordinate(unscaledY);
			if (eventType == MotionEvent.ACTION_SCROLL) {
				final int scaledScrollDeltaX = scaleCoordinate(unscaledScrollDeltaX);
				final int scaledScrollDeltaY = scaleCoordinate(unscaledScrollDeltaY);
				// The deltas are scaled and negated: a deltaY of 100 at zoomScale 1 becomes an
				// AXIS_VSCROLL of -100.
				coords.setAxisValue(MotionEvent.AXIS_HSCROLL, -scaledScrollDeltaX);
				coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -scaledScrollDeltaY);
			}
			MotionEvent event = MotionEvent.obtain(
				pointerDownTime, SystemClock.uptimeMillis(), eventType, 1,
				new MotionEvent.PointerProperties[] {properties},
				new MotionEvent.PointerCoords[] {coords},
				0, buttonState, 0, 0, 0, 0, InputDevice.SOURCE_MOUSE, 0
			);
			// Hover and wheel events go to onMotionEvent; presses and releases go through
			// onTouchEvent with the mouse source.
			if (eventType == MotionEvent.ACTION_HOVER_MOVE || eventType == MotionEvent.ACTION_SCROLL) {
				geckoSession.getPanZoomController().onMotionEvent(event);
			}
			else {
				geckoSession.getPanZoomController().onTouchEvent(event);
			}
		});
	}
	private void emitMessage(String serializedMessage) {
		sendUnityMessage("HandleMessageEmitted", serializedMessage);
	}
	private void emitUrlChanged(@Nullable String url) {
		if (url == null) {
			return;
		}
		// Repeats of the last URL are dropped, for example when onPageStart and onLocationChange
		// report the same address.
		if (url.equals(lastUrl)) {
			return;
		}
		lastUrl = url;
		try {
			JSONObject urlAction = new JSONObject();
			// Sent in the page-message format: type "meltatia.webview.urlChanged" with a urlAction
			// object holding Type "LOAD" and the Url.
			urlAction.put("Type", "LOAD");
			urlAction.put("Url", url);
			JSONObject message = new JSONObject();
			message.put("urlAction", urlAction);
			message.put("type", "meltatia.webview.urlChanged");
			emitMessage(message.toString());
		} catch (JSONException e) {
			Log.e("3D WebView", "An exception occurred while emitting the UrlChanged event.", e);
		}
	}
	private static GeckoResult<GeckoSession> getAudioFocusSession() {
		// Created at most once per process; later calls return the cached session at once.
		if (audioFocusSession != null) {
			return GeckoResult.fromValue(audioFocusSession);
		}
		GeckoSessionSettings.Builder settingsBuilder = new GeckoSessionSettings.Builder();
		// Built outside createSession, so it ignores the storage and user-agent settings.
		settingsBuilder.suspendMediaWhenInactive(true);
		audioFocusSession = new GeckoSession(settingsBuilder.build());
		return getRuntime().then(new OnValueListener<GeckoRuntime, GeckoSession>() {
			public GeckoResult<GeckoSession> onValue(GeckoRuntime runtime) {
				audioFocusSession.open(runtime);
				return GeckoResult.fromValue(audioFocusSession);
			}
		});
	}
	private static Context getContext() {
		// Uses the application context of Unity's current activity, so the cache and files
		// directories are the app's own.
		return UnityPlayer.currentActivity.getApplicationContext();
	}
	private static GeckoResult<GeckoRuntime> getRuntime() {
		// The first call does the one-time setup. Each caller here reaches this method inside
		// runOnUiThread.
		if (runtimeResult == null) {
			// The config file holds the built-in and pending preferences; if writing it fails, the
			// path is null.
			String configFilePath = writeConfigFile();
			runtimeSettingsBuilder.configFilePath(configFilePath);
			// Density is fixed at 1, so page layout does not follow the device's screen density,
			// and about:config is enabled for every webview.
			runtimeSettingsBuilder.displayDensityOverride(1);
			runtimeSettingsBuilder.aboutConfigEnabled(true);
			GeckoRuntimeSettings settings = runtimeSettingsBuilder.build();
			GeckoRuntime geckoRuntime = GeckoRuntime.create(getContext(), settings);
			// runtimeResult resolves to the runtime only after the extension install finishes. If
			// the install fails, the error is logged and the runtime is still delivered, with
			// webExtension left null.
			runtimeResult = geckoRuntime
				.getWebExtensionController()
				.installBuiltIn("resource://android/assets/meltatia-webview-gecko-extension/")
				.then(
					new OnValueListener<WebExtension, GeckoRuntime>() {
						public GeckoResult<GeckoRuntime> onValue(WebExtension geckoExtension) {
							webExtension = geckoExtension;
							return GeckoResult.fromValue(geckoRuntime);
						}
					},
					new OnExceptionListener<GeckoRuntime>() {
						public GeckoResult<GeckoRuntime> onException(Throwable e) {
							Log.e("3D WebView", "An exception occurred while calling ensureBuiltIn() for the WebExtension.", e);
							return GeckoResult.fromValue(geckoRuntime);
						}
					}
				);
		}
		return runtimeResult;
	}
	private int getGeckoKeyCode(String key) {
		// Named keys take priority. Other strings go through the virtual keyboard map; for
		// example, "a" gives KEYCODE_A.
		if (keyCodesByName.containsKey(key)) {
			return keyCodesByName.get(key);
		}
		KeyEvent[] events = keyCharacterMap.getEvents(key.toCharArray());
		// A character the map cannot type gives KEYCODE_UNKNOWN.
		if (events == null || events.length == 0) {
			return KeyEvent.KEYCODE_UNKNOWN;
		}
		// `events` contains both down and up events, but just return the keycode from the first one.
		return events[0].getKeyCode();
	}
	private int scaleCoordinate(int unscaledXOrY) {
		// The product is truncated toward zero: 333 at 0.9 gives 299.
		return (int) (unscaledXOrY * zoomScale);
	}
	private int getScaledHeight() {
		return (int) (zoomScale * height);
	}
	private int getScaledWidth() {
		return (int) (zoomScale * width);
	}
	private int toGeckoMouseButton(int meltatiaMouseButtonEnum) {
		switch (meltatiaMouseButtonEnum) {
			case 0:
				return MotionEvent.BUTTON_PRIMARY;
			case 1:
				return MotionEvent.BUTTON_SECONDARY;
			case 2:
				return MotionEvent.BUTTON_TERTIARY;
		}
		// Any other value, such as 3, falls back to the primary button with a warning.
		Log.w("3D WebView", "Unrecognized mouse button: " + meltatiaMouseButtonEnum);
		return MotionEvent.BUTTON_PRIMARY;
	}
	private String writeBytesToCacheUrl(byte[] bytes) {
		try {
			// The same LoadUrl cache folder that toInternalStorageUrl uses for assets.
			File cacheSubdirectoryAbsolutePath = new File(getContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/LoadUrl");
			if (!cacheSubdirectoryAbsolutePath.exists()) {
				cacheSubdirectoryAbsolutePath.mkdirs();
			}
			// The name is derived from the content, so identical bytes map to one file that is
			// written only the first time.
			String fileName = md5Hex(bytes);
			File file = new File(cacheSubdirectoryAbsolutePath, fileName);
			if (!file.exists()) {
				file.createNewFile();
				FileOutputStream outputStream = new FileOutputStream(file);
				outputStream.write(bytes);
				outputStream.flush();
				outputStream.close();
			}
			return "file://" + file.getAbsolutePath();
		}
		catch (IOException e) {
			Log.e("3D WebView", "An exception occurred while converting bytes to an internal storage URL: " + e);
			// On failure the caller loads a blank page.
			return "about:blank";
		}
	}
	private String toInternalStorageUrl(String originalUrl) {
		String androidAssetPrefix = "file:///android_asset/";
		String streamingAssetsPrefix = "!/assets/";
		boolean isAndroidAssetFileUrl = originalUrl.startsWith(androidAssetPrefix);
		boolean isStreamingAssetFileUrl = (originalUrl.startsWith("file:") || originalUrl.startsWith("jar:")) && originalUrl.contains(streamingAssetsPrefix);
		if (isAndroidAssetFileUrl || isStreamingAssetFileUrl) {
			try {
				String originalUrlWithoutQueryStringOrHash = originalUrl;
				String queryStringOrHash = "";
				// The query is split off at the first "?"; the hash is split only when there is no
				// "?", so a?b#c keeps "?b#c" together as the suffix.
				if (originalUrl.contains("?")) {
					originalUrlWithoutQueryStringOrHash = originalUrl.substring(0, originalUrl.indexOf("?"));
					queryStringOrHash = originalUrl.substring(originalUrl.indexOf("?"));
				} else if (originalUrl.contains("#")) {
					originalUrlWithoutQueryStringOrHash = originalUrl.substring(0, originalUrl.indexOf("#"));
					queryStringOrHash = originalUrl.substring(originalUrl.indexOf("#"));
				}

				String assetFilePath = isAndroidAssetFileUrl
					? originalUrlWithoutQueryStringOrHash.replace(androidAssetPrefix, "")
					: originalUrlWithoutQueryStringOrHash.substring(originalUrlWithoutQueryStringOrHash.indexOf(streamingAssetsPrefix) + streamingAssetsPrefix.length());
				Context context = getContext();
				AssetManager assetManager = context.getAssets();
				// Throws if the asset doesn't exist.
				assetManager.open(assetFilePath).close();
				String[] pathSegments = assetFilePath.split("/");
				String fileName = pathSegments[pathSegments.length - 1];
				// Strips the file name and its slash: web/index.html gives web, and a top-level
				// index.html gives 10 - 11 = -1, clamped to 0, so an empty subdirectory.
				String assetSubdirectoryRelativePath = assetFilePath.substring(0, Math.max(0, assetFilePath.length() - (fileName.length() + 1)));
				String cacheSubdirectoryRoot = joinPath(context.getCacheDir().getAbsolutePath(), "Meltatia.WebView/LoadUrl");
				// For web/index.html the copy goes to <cache>/…/LoadUrl/web; a top-level file goes
				// straight into LoadUrl.
				String cacheSubdirectoryAbsolutePath =
					assetSubdirectoryRelativePath.length() == 0
						? cacheSubdirectoryRoot
						: joinPath(cacheSubdirectoryRoot, assetSubdirectoryRelativePath);
				String cachedFileAbsolutePath = joinPath(cacheSubdirectoryAbsolutePath, fileName);
				File tempFile = new File(cachedFileAbsolutePath);
				boolean fileHasBeenUpdatedSinceTheAppStarted = extractedAssetPaths.contains(cachedFileAbsolutePath);
				// The asset directory is copied to the cache if the file doesn't exist there yet or hasn't been
				// copied during this run of the app.
				if (!tempFile.exists() || !fileHasBeenUpdatedSinceTheAppStarted) {
					// The whole directory holding the asset is copied, not just the file, so a
					// page loaded from the cache can reach its sibling files by relative path.
					copyAssetDirectory(assetSubdirectoryRelativePath, cacheSubdirectoryAbsolutePath);
				}
				return "file://" + cachedFileAbsolutePath + queryStringOrHash;
			}
			catch (IOException e) {
				Log.e("3D WebView", "An exception occurred while converting an asset URL to an internal storage URL: " + e);
				// Fall back to a resource:// URL for the asset.
				String fallbackUrl = isAndroidAssetFileUrl
					? originalUrl.replace(androidAssetPrefix, "resource://android/assets/")
					: "resource://android/assets/" + originalUrl.substring(originalUrl.indexOf(streamingAssetsPrefix) + streamingAssetsPrefix.length());
				return fallbackUrl;
			}
		}
		return originalUrl;
	}
	private String md5Hex(byte[] bytes) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(bytes);
			byte[] messageDigestBytes = messageDigest.digest();
			StringBuilder hexString = new StringBuilder();
			// Each byte becomes two lowercase hex digits, padded: 0x0A gives "0a", so the result
			// has 32 characters.
			for (byte digest : messageDigestBytes) {
				String hex = Integer.toHexString(0xFF & digest);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Fall back to the bytes hash code, which might not be unique.
			Log.e("3D WebView", "MD5 hash failed, so falling back to using the bytes hash code");
			return Integer.toString(bytes.hashCode());
		}
	}
	private void initSurfaceTexture(int openGLTexture, int width, int height) {
		surfaceTexture = new SurfaceTexture(openGLTexture);
		surfaceTexture.setOnFrameAvailableListener(this);
		surfaceTexture.setDefaultBufferSize(width, height);
		// The Surface wraps the SurfaceTexture, so frames drawn to it arrive as texture updates
		// through onFrameAvailable.
		surface = new Surface(surfaceTexture);
	}
	private void initImageReader(int width, int height) {
		// On resize, the old reader stops notifying and is closed before its replacement is made.
		// Its surface goes with it, which is why surface is reassigned below.
		if (imageReader != null) {
			imageReader.setOnImageAvailableListener(null, null);
			imageReader.close();
		}
		int maxImages = 1;
		// From Android Q on, images are requested as GPU-sampleable hardware buffers, the kind of
		// buffer createVulkanImage receives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			imageReader = ImageReader.newInstance(width, height, ImageFormat.PRIVATE, maxImages, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
		}
		else {
			imageReader = ImageReader.newInstance(width, height, ImageFormat.PRIVATE, maxImages);
		}
		// A null handler means the callbacks run on the calling thread's looper.
		imageReader.setOnImageAvailableListener(this, null);
		surface = imageReader.getSurface();
	}
	private static String joinPath(String path1, String path2) {
		// For example, "/cache" and "a/b" give "/cache/a/b".
		File file1 = new File(path1);
		File file2 = new File(file1, path2);
		return file2.getPath();
	}
	private static void triggerAudioFocusRecovery(String reason) {
		if (!audioFocusRecoveryEnabled) {
			return;
		}
		Log.d("3D WebView", "Audio focus recovery triggered for reason: " + reason);
		// Restores now and once more about 1 ms later from a Timer thread; restoreAudioFocus posts
		// its work to the UI thread, so the timer thread can call it.
		restoreAudioFocus();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				restoreAudioFocus();
				// Cancelling after the single run ends the timer's thread.
				timer.cancel();
			}
		}, 1); // 1 millisecond
	}
	private static void runOnUiThread(Runnable runnable) {
		// Activity.runOnUiThread runs the task immediately when already on the UI thread and posts
		// it otherwise, so the order relative to the caller depends on the calling thread.
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}
	private void sendUnityMessage(String messageName, String param) {
		// Unity calls the named method on the named game object with one string argument.
		UnityPlayer.UnitySendMessage(gameObjectName, messageName, param);
	}
	private static void checkTrialExpiration() {
		String trialDate = "trial_date";
		if (trialDate.contains("trial")) {
			// The date placeholder wasn't replaced, so this isn't a trial build.
			return;
		}

		String[] parts = trialDate.split("\\-");
		int year = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int day = Integer.parseInt(parts[2]);
		// Subtracting 1900 from the year is required by the Date constructor.
		Date trialExpirationDate = new Date(year - 1900, month - 1, day);

		Date now = Calendar.getInstance().getTime();
		if (now.compareTo(trialExpirationDate) > 0) {
			throw sneakyThrow(new Exception("The evaluation period for the Meltatia.WebView plugin has expired."));
		}
	}
	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// Erasure turns the cast to T into no check at all, so a checked exception passes without
		// a throws clause; the RuntimeException return type lets callers write throw
		// sneakyThrow(...).
		throw (T) throwable;
	}
	private void updateSurfaceSize() {
		// Scaled size: a width of 1000 at zoomScale 0.9 gives 900.
		int width = getScaledWidth();
		int height = getScaledHeight();
		// Vulkan
		if (vulkanEnabled) {
			// Vulkan needs a new reader at the new size; OpenGL only resizes the buffer, under the
			// same lock as texture updates.
			initImageReader(width, height);
		}
		// OpenGL
		else {
			synchronized (surfaceTexture) {
				surfaceTexture.setDefaultBufferSize(width, height);
			}
		}

		runOnUiThread(() -> updateSurface());
	}
	private void updateSurface() {
		// The display is acquired asynchronously in the constructor, so calls made before then do
		// nothing and the constructor's own call catches up.
		if (geckoDisplay != null) {
			geckoDisplay.surfaceChanged(surface, getScaledWidth(), getScaledHeight());
		}
	}
	private static String writeConfigFile() {
		Map<String, String> builtInPreferences = new HashMap<String, String>() {{
			// Built-in preferences; a pending preference with the same key overrides them.
			put("security.fileuri.strict_origin_policy", "false");
			put("full-screen-api.enabled", "false");
			put("security.webauth.webauthn", "false");
		}};
		if (pendingPreferences != null) {
			builtInPreferences.putAll(pendingPreferences);
			pendingPreferences = null;
		}
        // Each entry becomes an indented YAML line under prefs:, e.g. "  full-screen-api.enabled:
        // false"; values are written as given, without quoting.
        String[] stockPreferences = builtInPreferences
			.entrySet()
            .stream()
            .map(entry -> String.format("  %s: %s", entry.getKey(), entry.getValue()))
            .toArray(String[]::new);
		StringBuilder configFile = new StringBuilder();
		configFile.append("prefs:");
		for (String stockPreference : stockPreferences) {
		    configFile.append("\n" + stockPreference);
		}
		String path = getContext().getFilesDir().getPath() + File.separator + "meltatia-gecko-config.yaml";
		try (FileOutputStream fos = new FileOutputStream(path)) {
		    fos.write(configFile.toString().getBytes());
		}
		catch (IOException e2) {
			Log.e("3D WebView", "An error occurred while trying to write to the Gecko user preference file: " + e2);
			// A null path goes on to the runtime settings builder in getRuntime.
			path = null;
		}

		return path;
	}
	private void saveStreamToFile(InputStream input, String filePath) throws IOException {
		// The input is closed in the finally block on success and on failure; try-with-resources
		// closes the output.
		try {
			File outFile = new File(filePath);
			File outFileDirectory = outFile.getParentFile();
			if (outFileDirectory != null) {
				outFileDirectory.mkdirs();
			}
			try (OutputStream output = new FileOutputStream(outFile)) {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
				output.flush();
			}
		}
		finally {
			input.close();
		}
	}

// Other static constructor actions.
	static {
		// Runs once when the class loads, and only logs.
		String pluginVersion = "v4.3";
		Log.i("3D WebView", String.format("Using Meltatia 3D WebView for Android with Gecko Engine %s", pluginVersion));
	}

// Nested types.
	private class PermissionHandler implements GeckoSession.PermissionDelegate {
		@Override
		public void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, GeckoSession.PermissionDelegate.Callback callback) {
			// Android permissions are refused unless geolocation is enabled, and even then are
			// granted only if every requested permission is coarse or fine location.
			if (permissions == null || !geolocationPermissionEnabled) {
				callback.reject();
				return;
			}
			List<String> permissionsToGrant = Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
			// An empty request passes the loop and is granted.
			boolean shouldGrantPermission = true;
			for (String permission : permissions) {
				if (!permissionsToGrant.contains(permission)) {
					shouldGrantPermission = false;
					break;
				}
			}
			if (shouldGrantPermission) {
				callback.grant();
			}
			else {
				callback.reject();
			}
		}
		@Override
		public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, GeckoSession.PermissionDelegate.ContentPermission
permissionInfo) {
			// The default is deny. Inaudible autoplay is always allowed; audible autoplay,
			// geolocation and DRM are allowed only when their static flags are set.
			int allow = GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY;
			int type = permissionInfo.permission;
			if (type == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE) {
				allow = GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW;
			} else if (type == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE && autoplayEnabled) {
				allow = GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW;
			} else if (type == GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION && geolocationPermissionEnabled) {
				allow = GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW;
			} else if (type == GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS && drmEnabled) {
				allow = GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW;
			}

			return GeckoResult.fromValue(allow);
		}
		@Override
		public void onMediaPermissionRequest(GeckoSession session, String uri, GeckoSession.PermissionDelegate.MediaSource[] video,
				GeckoSession.PermissionDelegate.MediaSource[] audio, GeckoSession.PermissionDelegate.MediaCallback callback) {
			if (cameraAndMicrophoneEnabled) {
				// Only the first offered camera and microphone sources are granted, and a missing
				// list passes null for that kind.
				callback.grant(video == null ? null : video[0], audio == null ? null : audio[0]);
			}
			else {
				callback.reject();
			}
		}
	}
	/**
	 * Sent to Unity by ordinal, so the order 0 PROGRESS, 1 SUCCESS, 2 FAIL has to stay as it is.
	 */
	private enum DownloadEventType {
		PROGRESS,
		SUCCESS,
		FAIL
	}
	/**
	 * One active touch: its latest coordinates, its id and tool type, and the time it started.
	 */
	private class TouchPointer {
		MotionEvent.PointerCoords coords;
		MotionEvent.PointerProperties properties;
		long downTime;
	}
	/**
	 * The order matches the ints that callers pass to sendTouchEvent.
	 */
	private enum TouchEventType {
		END,
		START,
		MOVE,
		CANCEL
	}
	/**
	 * The order matches the index passed to setPopupMode.
	 */
	private enum PopupMode {
		LOAD_IN_ORIGINAL_WEBVIEW, LOAD_IN_NEW_WEBVIEW, NOTIFY_WITHOUT_LOADING
	}
}

// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * A page's session. Loads report to the delegates as an engine does, in this order: page start,
 * location change, history, progress 100, then on failure the load error, then page stop.
 * about:, data:, resource: and file: URIs load when their document can be read; every other URI
 * fails, since no network is reached.
 */
public class GeckoSession {

    public static final int FINDER_FIND_BACKWARDS = 1;
    public static final int HEADER_FILTER_UNRESTRICTED_UNSAFE = 2;

    private final GeckoSessionSettings settings;
    private GeckoRuntime runtime;
    private NavigationDelegate navigationDelegate = new NavigationDelegate() {};
    private ProgressDelegate progressDelegate = new ProgressDelegate() {};
    private PermissionDelegate permissionDelegate;
    private final ArrayList<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private String documentText;
    private final SessionTextInput textInput = new SessionTextInput();
    private final PanZoomController panZoomController = new PanZoomController();
    private final SessionFinder finder = new SessionFinder();
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
        // The first page replaces the initial blank one in the history.
        Log.i("GeckoView", "GeckoSession.open");
        show("about:blank");
    }

    /**
     * This only logs: the history and document stay as they are. GeckoView's close releases the
     * session's resources until open is called again.
     */
    public void close() {
        Log.i("GeckoView", "GeckoSession.close");
    }

    public void load(Loader loader) {
        Log.i("GeckoView", "GeckoSession.load " + loader.uri + (loader.headers == null ? "" : " headers " + loader.headers + " filter " + loader.headerFilter));
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(loader.uri);
        historyIndex++;
        show(loader.uri);
    }

    public void goBack() {
        if (historyIndex > 0) {
            historyIndex--;
            show(history.get(historyIndex));
        }
    }

    public void goForward() {
        if (historyIndex < history.size() - 1) {
            historyIndex++;
            show(history.get(historyIndex));
        }
    }

    public void reload() {
        if (historyIndex >= 0) {
            show(history.get(historyIndex));
        }
    }

    /**
     * This only logs, since load finishes synchronously inside show() and leaves nothing running
     * to stop.
     */
    public void stop() {
        Log.i("GeckoView", "GeckoSession.stop");
    }

    public void setActive(boolean active) {
        Log.i("GeckoView", "GeckoSession.setActive " + active);
    }

    public void setFocused(boolean focused) {
        Log.i("GeckoView", "GeckoSession.setFocused " + focused);
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    /**
     * Returns a fresh display on every call without any check. GeckoView throws
     * IllegalStateException when a display is already acquired and not yet released.
     */
    public GeckoDisplay acquireDisplay() {
        return new GeckoDisplay();
    }

    /**
     * The display argument is ignored. GeckoView checks that it is the display this session handed
     * out.
     */
    public void releaseDisplay(GeckoDisplay display) {
        Log.i("GeckoView", "GeckoSession.releaseDisplay");
    }

    public SessionTextInput getTextInput() {
        return textInput;
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public SessionFinder getFinder() {
        return finder;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    /**
     * The delegate is dropped, so onCrash, onCloseRequest and the other callbacks never reach it.
     * GeckoView stores the delegate and calls it.
     */
    public void setContentDelegate(ContentDelegate delegate) {
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    /**
     * The delegate is dropped, so no prompt callback is ever made. GeckoView routes page alerts
     * and file pickers to it.
     */
    public void setPromptDelegate(PromptDelegate delegate) {
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    /**
     * The delegate is dropped, unlike in GeckoView, which reports media playback to it.
     */
    public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
    }

    private void show(String uri) {
        documentText = readDocument(uri);
        progressDelegate.onPageStart(this, uri);
        navigationDelegate.onLocationChange(this, uri);
        navigationDelegate.onCanGoBack(this, historyIndex > 0);
        navigationDelegate.onCanGoForward(this, historyIndex < history.size() - 1);
        progressDelegate.onProgressChange(this, 100);
        boolean success = documentText != null;
        if (!success) {
            int code = uri.startsWith("file:") || uri.startsWith("resource:") ? WebRequestError.ERROR_FILE_NOT_FOUND : WebRequestError.ERROR_UNKNOWN_HOST;
            // The GeckoResult that onLoadError returns is ignored, so no error page is loaded.
            // GeckoView loads the URI that the result completes with.
            navigationDelegate.onLoadError(this, uri, new WebRequestError(code));
        }
        progressDelegate.onPageStop(this, success);
        if (success) {
            webExtensionController.connectTopLevelPort();
        }
    }

    /**
     * The document's text, or null when it can't be read.
     */
    private String readDocument(String uri) {
        if (uri.startsWith("about:")) {
            return "";
        }
        if (uri.startsWith("data:")) {
            int comma = uri.indexOf(',');
            String data = uri.substring(comma + 1);
            if (uri.substring(0, comma).endsWith(";base64")) {
                return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
            }
            return Uri.decode(data);
        }
        try {
            if (uri.startsWith(GeckoRuntime.ASSETS_PREFIX)) {
                return readAll(runtime.getContext().getAssets().open(uri.substring(GeckoRuntime.ASSETS_PREFIX.length())));
            }
            if (uri.startsWith("file:")) {
                File file = new File(Uri.parse(uri).getPath());
                return file.isFile() ? readAll(new FileInputStream(file)) : null;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static String readAll(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        }
    }

    public static class Loader {

        String uri;
        Map<String, String> headers;
        int headerFilter;

        public Loader uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Loader data(String data, String mimeType) {
            this.uri = "data:" + mimeType + "," + Uri.encode(data);
            return this;
        }

        public Loader additionalHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Loader headerFilter(int filter) {
            this.headerFilter = filter;
            return this;
        }
    }

    public static class FinderResult {
        public int total;
        public int current;
    }

    /**
     * Counts the search text, case-insensitively, in the text of the loaded document.
     */
    public class SessionFinder {

        private String searchText;
        private int current;

        /**
         * A null text throws NullPointerException here, whereas GeckoView treats null as a repeat
         * of the last search. Every flag other than FINDER_FIND_BACKWARDS is ignored, and matching
         * is always case-insensitive over the document with its tags replaced by spaces.
         */
        public GeckoResult<FinderResult> find(String text, int flags) {
            String document = documentText == null ? "" : documentText.replaceAll("<[^>]*>", " ").toLowerCase();
            String needle = text.toLowerCase();
            FinderResult result = new FinderResult();
            for (int index = document.indexOf(needle); !needle.isEmpty() && index != -1; index = document.indexOf(needle, index + needle.length())) {
                result.total++;
            }
            if (!text.equals(searchText)) {
                searchText = text;
                current = 0;
            }
            if (result.total > 0) {
                boolean backwards = (flags & FINDER_FIND_BACKWARDS) != 0;
                current = backwards ? (current <= 1 ? result.total : current - 1) : current % result.total + 1;
            }
            result.current = current;
            return GeckoResult.fromValue(result);
        }

        public void clear() {
            searchText = null;
            current = 0;
            Log.i("GeckoView", "SessionFinder.clear");
        }
    }

    public static class SessionTextInput {

        /**
         * Empty body: the view is not kept.
         */
        public void setView(View view) {
        }

        /**
         * Always returns null, so an editor gets no input connection. GeckoView returns one that
         * feeds text into the page.
         */
        public InputConnection onCreateInputConnection(EditorInfo attributes) {
            return null;
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Log.i("GeckoView", "SessionTextInput.onKeyDown " + keyCode + " meta " + event.getMetaState());
            return true;
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) {
            Log.i("GeckoView", "SessionTextInput.onKeyUp " + keyCode + " meta " + event.getMetaState());
            return true;
        }
    }

    public interface ContentDelegate {
        default void onCloseRequest(GeckoSession session) {}
        default void onCrash(GeckoSession session) {}
        default void onKill(GeckoSession session) {}
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
    }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onProgressChange(GeckoSession session, int progress) {}
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            return null;
        }
        default GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt) {
            return null;
        }
        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
            return null;
        }
        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) {
            return null;
        }

        /**
         * The answer to a prompt, which the page then gets.
         */
        class PromptResponse {

            private final String answer;

            PromptResponse(String answer) {
                this.answer = answer;
            }

            @Override
            public String toString() {
                return answer;
            }
        }

        class BasePrompt {

            public final String message;

            BasePrompt(String message) {
                this.message = message;
            }

            public PromptResponse dismiss() {
                return new PromptResponse("dismiss");
            }
        }

        class AlertPrompt extends BasePrompt {
            public AlertPrompt(String message) {
                super(message);
            }
        }

        class BeforeUnloadPrompt extends BasePrompt {

            public BeforeUnloadPrompt() {
                super(null);
            }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) {
                return new PromptResponse("confirm " + allowOrDeny);
            }
        }

        class ButtonPrompt extends BasePrompt {

            public ButtonPrompt(String message) {
                super(message);
            }

            public static class Type {
                public static final int POSITIVE = 0;
            }

            public PromptResponse confirm(int button) {
                return new PromptResponse("confirm " + button);
            }
        }

        class FilePrompt extends BasePrompt {

            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(int type, String[] mimeTypes) {
                super(null);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
            }

            public PromptResponse confirm(Context context, Uri[] uris) {
                return new PromptResponse("confirm " + Arrays.toString(uris));
            }
        }
    }

    public interface PermissionDelegate {

        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 7;
        int PERMISSION_AUTOPLAY_AUDIBLE = 8;

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            callback.reject();
        }

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission) {
            return null;
        }

        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
            callback.reject();
        }

        interface Callback {
            void grant();
            void reject();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);
            void reject();
        }

        class ContentPermission {

            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final int permission;

            public ContentPermission(int permission) {
                this.permission = permission;
            }
        }

        class MediaSource {

            public final String id;

            public MediaSource(String id) {
                this.id = id;
            }
        }
    }
}

// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

public class WebRequestError extends Exception {

    public static final int ERROR_UNKNOWN_HOST = 0x51;
    public static final int ERROR_FILE_NOT_FOUND = 0x44;
    public static final int ERROR_SECURITY_BAD_CERT = 0x32;

    public final int code;

    public WebRequestError(int code) {
        super("Load error " + code);
        this.code = code;
    }
}

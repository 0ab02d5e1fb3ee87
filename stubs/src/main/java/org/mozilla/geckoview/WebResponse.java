// Stand-in for GeckoView (a browser engine that no registry here serves): only what the
// project calls. It runs no JavaScript and draws nothing; it logs under the tag "GeckoView".
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;

/**
 * A response that the engine hands on instead of showing it. Header names are lower case.
 */
public class WebResponse {

    public final String uri;
    public final Map<String, String> headers;
    public final InputStream body;

    public WebResponse(String uri, Map<String, String> headers, InputStream body) {
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }
}

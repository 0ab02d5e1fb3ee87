package com.meltatia.webview.gecko;

/**
 * Builds the page that shows a downloaded PDF.
 */
class PdfViewerPage {

    static String createHtml(String fileUrl) {
        return "<!DOCTYPE html><html><body style=\"margin:0\">"
            + "<iframe src=\"" + fileUrl + "\" style=\"border:0;width:100vw;height:100vh\"></iframe>"
            + "</body></html>";
    }
}

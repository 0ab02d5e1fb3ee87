/*
 * Parses an HTTP response from a stream entirely in the constructor: the status code from the
 * first line, headers up to the first blank line, then a body of Content-Length bytes when that
 * header is present. Without that header the body stays null. Only the body is exposed.
 */
package com.meltatia.webview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class HttpResponseReader {

    private String body = null;
    private HashMap<String, String> headers;
    private int statusCode = 0;

    public HttpResponseReader(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        statusCode = readStatusCode(reader);
        headers = readHeaders(reader);
        // The lookup uses the exact header name as received, so it must be spelled Content-Length
        // with this case.
        String contentLength = headers.get("Content-Length");
        if (contentLength != null) {
            body = readBody(reader, Integer.parseInt(contentLength));
        }
    }

    public String getBody() {
        return body;
    }

    /**
     * Stops once the UTF-8 size of the characters read reaches contentLength; for example, "héllo"
     * with Content-Length 6 counts 1 for h, 2 for é and 1 each for l, l and o.
     */
    private String readBody(BufferedReader reader, int contentLength) throws IOException {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < contentLength) {
            int character = reader.read();
            // Content-Length counts bytes, so count each character by its UTF-8 size.
            String characterStr = new String(Character.toChars(character));
            i += characterStr.getBytes("UTF-8").length;
            builder.append(characterStr);
        }
        return builder.toString();
    }

    private HashMap<String, String> readHeaders(BufferedReader reader) throws IOException {
        HashMap<String, String> headers = new HashMap<String, String>();
        String line = reader.readLine();
        // Ends at the first empty or whitespace-only line, or at the end of the stream.
        while(line != null && line.trim().length() > 0) {
            // Splits at the first colon only and trims the value, e.g. "Content-Length: 9" gives "9".
            String[] parts = line.split(":", 2);
            headers.put(parts[0], parts[1].trim());
            line = reader.readLine();
        }
        return headers;
    }

    /**
     * Takes the second space-separated token, so "HTTP/1.1 200 OK" gives 200.
     */
    private int readStatusCode(BufferedReader reader) throws IOException {
        String statusLine = reader.readLine();
        String[] parts = statusLine.split(" ");
        return Integer.parseInt(parts[1]);
    }
}

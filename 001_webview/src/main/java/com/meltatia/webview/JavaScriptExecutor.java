/*
 * Interface for running JavaScript text and formatting floats as JavaScript literals.
 */
package com.meltatia.webview;

public interface JavaScriptExecutor {
    String getJavaScriptLiteral(float value);
    void executeJavaScript(String javaScript);
}

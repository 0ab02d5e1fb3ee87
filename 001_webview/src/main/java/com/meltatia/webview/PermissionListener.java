/*
 * Callback reporting whether a named permission request was granted.
 */
package com.meltatia.webview;

public interface PermissionListener {
    void onPermissionResult(String permissionRequestName, boolean isGranted);
}

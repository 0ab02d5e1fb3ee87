package com.meltatia.webview;

public interface PermissionListener {
    /**
     * Called with the permission request's name and whether it was granted.
     */
    void onPlayStateChanged(String permissionRequestName, boolean isGranted);
}

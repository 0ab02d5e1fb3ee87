/*
 * Keeps PermissionListeners grouped by permission name and, when a permissions result arrives,
 * tells each listener registered for a returned permission whether it was granted. Listeners stay
 * registered after being called.
 */
package com.meltatia.webview;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionResultDispatcher {

    /**
     * The same listener added twice is called twice.
     */
    public void addListener(String permission, PermissionListener listener) {
        if (!_listenersByPermission.containsKey(permission)) {
            _listenersByPermission.put(permission, new ArrayList<PermissionListener>());
        }
        _listenersByPermission.get(permission).add(listener);
    }

    /**
     * results[i] belongs to permissions[i]; the request code is not used, and permissions with no
     * listeners are skipped.
     */
    public void onPermissionsResult(int code, String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (!_listenersByPermission.containsKey(permission)) {
                continue;
            }
            for (PermissionListener listener : _listenersByPermission.get(permission)) {
                listener.onPermissionResult(permission, results[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    private HashMap<String, ArrayList<PermissionListener>> _listenersByPermission = new HashMap<>();
}

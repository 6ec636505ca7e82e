package com.pelnemex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Android's runtime permissions (from 6.0).
 */
public class PermissionUtils {

    public static boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean isPermissionDenied(Context context, String... permissions) {
        // No permissions given gives false.
        for (String permission : permissions) {
            // In an IPC call this checks the calling process as well as this app.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}

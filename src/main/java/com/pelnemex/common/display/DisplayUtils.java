package com.pelnemex.common.display;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * Screen size in pixels as "width*height", e.g. "1080*1920".
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width and height follow the current orientation and swap when the device rotates.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * The installed package's versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            // versionName is itself null when the manifest sets none, so callers can get null as
            // well as "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

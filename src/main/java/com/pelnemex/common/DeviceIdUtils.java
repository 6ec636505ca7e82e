package com.pelnemex.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdUtils {

    /**
     * The device's ANDROID_ID, or "" when the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never null, so callers can compare or concatenate it without a check.
        return id == null ? "" : id;
    }
}

package com.pelnemex.airmore.file;

import java.io.File;

/**
 * Root check: the device counts as rooted when an su binary is found in the usual places.
 */
public class FeatureChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    /**
     * True as soon as one path exists. Only the file's presence is checked; nothing is run.
     */
    public static boolean isAvailable() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Turns a byte count into a short size string by dividing by 1024 each time the value exceeds 900,
 * at most five times, so the unit runs from B to PB.
 */
package com.pelnemex.airmoreplus.ui.dialog2;

import android.content.Context;

public class SizeFormatter {
    private static final String[] UNITS = new String[]{"B", "KB", "MB", "GB", "TB", "PB"};

    public static String formatSize(Context context, long size) {
        float fvalue = size < 0 ? 0 : size;
        int unitIndex = 0;
        if (fvalue > 900) {
            unitIndex++;
            fvalue /= 1024;
        }
        if (fvalue > 900) {
            unitIndex++;
            fvalue /= 1024;
        }
        if (fvalue > 900) {
            unitIndex++;
            fvalue /= 1024;
        }
        if (fvalue > 900) {
            unitIndex++;
            fvalue /= 1024;
        }
        if (fvalue > 900) {
            unitIndex++;
            fvalue /= 1024;
        }
        String unit;
        // Bytes and values of 100 or more print without decimals, others with one: 1,500,000
        // becomes 1464.8 then 1.43, shown as "1.4 MB"; negative sizes print "0 B".
        if (unitIndex != 0 && !(fvalue >= 100)) {
            unit = String.format("%.1f ", fvalue);
        } else {
            unit = String.format("%.0f ", fvalue);
        }
        return unit + UNITS[unitIndex];
    }
}

/*
 * Exposes a battery level as one public static int, defaulting to 0.
 */
package com.pelnemex.airmore.file;

public class BatteryInfo {
    public static int level;
}

package com.pelnemex.airmoreplus.fileutil;

/**
 * Values of the manifest meta-data, filled by GlobalApplication.initMetaData at start-up.
 */
public class AppMetaData {
    // "build_date"
    public static String buildDate;
    // "category"; replaced by the stored channel when one exists
    public static String category;
    // "version_lang"
    public static String versionLang;
    // "debug_switch"; when false the crash handler is installed
    public static boolean debugSwitch;
}

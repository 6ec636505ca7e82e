package com.app.net.config;

/**
 * Where the log and statistics posts go. The address is a setting (system property
 * "airmore.server.url", read at each post), so a run can point it at its own server.
 */
public class AppInfo {

    public static String getServerUrl() {
        // Read on every call, so a property set later applies to the next post; unset gives the
        // local default.
        return System.getProperty("airmore.server.url", "http://127.0.0.1:8080/");
    }
}

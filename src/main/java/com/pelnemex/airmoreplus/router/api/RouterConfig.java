/*
 * Keeps the router endpoint, a per-process session id and the built-in login pairs as static
 * state. setHost rewrites the stored URL when the router's address changes, and getUrl lets a
 * system property take precedence over the stored URL.
 */
package com.pelnemex.airmoreplus.router.api;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RouterConfig {
    /**
     * host must appear verbatim inside url, because setHost swaps it in by text replacement.
     */
    private static String url = "http://192.168.169.1:80/kimax.cgi";
    private static String host = "192.168.169.1";
    /**
     * Generated once when the class is initialized, then fixed for the life of the process.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    public static void setHost(String newHost) {
        // Empty input, or the current host, leaves both fields unchanged. String.replace swaps
        // every occurrence of the old host text in the URL, so the port and path are kept.
        if (TextUtils.isEmpty(newHost) || host.equals(newHost)) {
            return;
        }
        url = url.replace(host, newHost);
        host = newHost;
    }

    public static String getUrl() {
        // A run without the router (tests, the README's start) points this at its stand-in.
        String override = System.getProperty("router.url");
        // A property that is set but empty is ignored, and the stored url is returned.
        if (!TextUtils.isEmpty(override)) {
            return override;
        }
        return url;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static final List<Pair<String, String>> getDefaultCredentials() {
        // Builds a new list on each call, so a caller may change it without affecting the next
        // result.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new Pair("<router-username-1>", "<router-password-1>"));
        arrayList.add(new Pair("<router-username-2>", "<router-password-2>"));
        return arrayList;
    }

    public static List<Pair<String, String>> getLoginInfoList() {
        return getDefaultCredentials();
    }
}

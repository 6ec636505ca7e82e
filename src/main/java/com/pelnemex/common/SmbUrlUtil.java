package com.pelnemex.common;

import android.net.Uri;
import android.text.TextUtils;

import jcifs.smb.SmbFile;

/**
 * Builds smb:// URLs and the local HTTP URLs ("http://host:port/smb=...") under which the web
 * server streams SMB files.
 */
public class SmbUrlUtil {
    private static final String SMB_PREFIX = "smb://";
    private static final String HTTP_MARK = "/smb=";

    /**
     * "smb://user:password@ip/", or "smb://ip/" without a login name.
     */
    public static String toSmbUrl(SmbAccount account) {
        StringBuilder builder = new StringBuilder(SMB_PREFIX);
        if (!TextUtils.isEmpty(account.userName)) {
            // Uri.encode escapes ':', '@' and '/' in the name and password, so a password such as
            // "a@b" cannot end the login part early.
            builder.append(Uri.encode(account.userName));
            if (account.password != null) {
                builder.append(':').append(Uri.encode(account.password));
            }
            builder.append('@');
        }
        builder.append(account.ip).append('/');
        return builder.toString();
    }

    public static boolean isSmbUrl(String path) {
        return path != null && path.startsWith(SMB_PREFIX);
    }

    public static String toHttpUrl(String smbPath, String host, int port) {
        if (!isSmbUrl(smbPath)) {
            return smbPath;
        }
        return "http://" + host + ":" + port + HTTP_MARK + Uri.encode(smbPath.substring(SMB_PREFIX.length()), "/:@");
    }

    /**
     * The smb:// path inside a URL made by toHttpUrl, or null for any other URL.
     */
    public static String fromHttpUrl(String httpUrl) {
        if (httpUrl == null || !httpUrl.startsWith("http") || !httpUrl.contains(HTTP_MARK)) {
            return null;
        }
        return SMB_PREFIX + Uri.decode(httpUrl.substring(httpUrl.indexOf(HTTP_MARK) + HTTP_MARK.length()));
    }

    /**
     * A name not yet used in dir: "a.jpg", else "a(1).jpg", "a(2).jpg" ...
     */
    public static String resolveUniqueName(SmbFile dir, String name) throws Exception {
        // Only the last dot splits off the extension, so "a.tar.gz" becomes "a.tar(1).gz". A
        // leading dot counts as part of the name, so ".hidden" becomes ".hidden(1)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Each candidate costs one exists() round trip to the server.
        for (int i = 1; new SmbFile(dir, candidate).exists(); i++) {
            candidate = base + "(" + i + ")" + ext;
        }
        return candidate;
    }
}

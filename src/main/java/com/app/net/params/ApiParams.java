package com.app.net.params;

import android.content.Context;
import android.util.Base64;

import com.pelnemex.airmoreplus.GlobalApplication;
import com.pelnemex.common.LocaleUtil;
import com.pelnemex.common.display.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Form parameters of the log and statistics posts and of the update check.
 */
public class ApiParams {

    /**
     * The update check: the app, its installed version (the server answers from it) and the
     * locale.
     */
    public static Map<String, String> build() {
        Context context = GlobalApplication.getAppContext();
        Map<String, String> params = new HashMap<>();
        params.put("product", context.getPackageName());
        params.put("version", DisplayUtils.getVersionName(context));
        params.put("language", LocaleUtil.getLocale());
        params.put("platform", "android");
        return params;
    }

    /**
     * The page url and the log text; with isEncrypt the text goes Base64-encoded.
     */
    public static Map<String, String> getLogParams(String url, String logPath, boolean isEncrypt) throws IOException {
        Map<String, String> params = new HashMap<>();
        // A null url is sent as "", so the map never holds a null value.
        params.put("url", url == null ? "" : url);
        String log = readText(logPath);
        // NO_WRAP keeps the encoded text on one line, with no line breaks in the form value.
        params.put("log", isEncrypt ? Base64.encodeToString(log.getBytes("UTF-8"), Base64.NO_WRAP) : log);
        // Tells the server whether "log" must be Base64-decoded.
        params.put("encrypt", isEncrypt ? "1" : "0");
        return params;
    }

    public static Map<String, String> getStatisticsParams(long startTime, long endTime) {
        Map<String, String> params = new HashMap<>();
        params.put("start_time", String.valueOf(startTime));
        params.put("end_time", String.valueOf(endTime));
        return params;
    }

    private static String readText(String path) throws IOException {
        // A null path, a missing file or a directory gives "" instead of throwing, so the post
        // still goes out with an empty log.
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        FileInputStream in = new FileInputStream(path);
        try {
            // Sized from the file's length at this moment; if the file shrinks, reading stops
            // early and only the off bytes read are decoded.
            byte[] data = new byte[(int) new File(path).length()];
            int off = 0;
            int len;
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or nothing more comes.
            while (off < data.length && (len = in.read(data, off, data.length - off)) > 0) {
                off += len;
            }
            return new String(data, 0, off, "UTF-8");
        } finally {
            // Closed even when a read throws.
            in.close();
        }
    }
}

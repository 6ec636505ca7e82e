/*
 * Uploads log data to the app server with a blocking POST and reports whether the server accepted
 * it. Both methods build parameters with ApiParams.getLogParams, send them to AppInfo.getServerUrl
 * and pass the reply body to parseSuccess; any exception ends in false.
 */
package com.net.post;

import android.text.TextUtils;

import com.pelnemex.common.log.Logger;
import com.network.http.client.HttpClient;
import com.network.http.client.builder.RequestBuilder;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * desc 上传日志<br>
 */
public class LogPoster {

    private static String tag = "HttpPostLog";

    public static boolean postLog(final String url, final String filePath, final boolean isEncrypt) {
        try {
            Map<String, String> params = com.app.net.params.ApiParams.getLogParams(url, filePath, isEncrypt);
            // The url argument only goes into the parameters; the request itself always targets
            // the server URL.
            RequestBuilder builder = HttpClient.post().url(com.app.net.config.AppInfo.getServerUrl());
            builder.params(params);
            okhttp3.Response response = builder.build().execute();
            if (response == null) {
                return false;
            }
            return parseSuccess(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean postLogWithFile(final String url, final String logPath, final String filePath, final boolean isEncrypt) {
        try {
            Map<String, String> params = com.app.net.params.ApiParams.getLogParams(url, logPath, isEncrypt);
            RequestBuilder builder = HttpClient.post().params(params);
            //添加文件
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    builder.addFile("file", file.getName(), file);
                }
            }
            builder.url(com.app.net.config.AppInfo.getServerUrl());
            okhttp3.Response response = builder.build().execute();
            if (response == null) {
                return false;
            }
            return parseSuccess(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean parseSuccess(final String json) {
        if (json == null) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(json);
            // optString gives an empty string for a missing key and converts numbers, so both
            // {"state":"1"} and {"state":1} count as success.
            String state = object.optString("state");
            return state != null && state.equals("1");
        } catch (Exception e) {
            // Malformed JSON is logged and treated as failure.
            Logger.error(tag, "isSuccess");
        }
        return false;
    }
}

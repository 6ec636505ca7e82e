/*
 * Sends a usage time span to the app server with a blocking POST and reports whether the reply's
 * state is "1".
 */
package com.net.post;

import com.pelnemex.common.log.Logger;
import com.network.http.client.HttpClient;
import com.network.http.client.builder.RequestBuilder;

import java.util.Map;

import org.json.JSONObject;

public class StatisticsPoster {

    private static String tag = "HttpPostStatistics";

    public static boolean postStatistics(final long[] times) {
        try {
            // times[0] is the start and times[1] the length added to it, so {1000, 500} sends 1000
            // and 1500. A null array or one shorter than two throws, and the method returns false.
            Map<String, String> params = com.app.net.params.ApiParams.getStatisticsParams(times[0], times[0] + times[1]);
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

    private static boolean parseSuccess(final String json) {
        if (json == null) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(json);
            String state = object.optString("state");
            return state != null && state.equals("1");
        } catch (Exception e) {
            Logger.error(tag, "isSuccess");
        }
        return false;
    }
}

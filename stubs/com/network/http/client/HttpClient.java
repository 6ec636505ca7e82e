// Stand-in for okhttputils' OkHttpUtils (no registry serves okhttputils): the app's one HTTP
// client. Requests are built with RequestBuilder and handed on to OkHttp 3; callbacks run on the
// main thread.
package com.network.http.client;

import android.os.Handler;
import android.os.Looper;

import com.network.http.client.builder.RequestBuilder;

import okhttp3.OkHttpClient;

public class HttpClient {

    private static OkHttpClient okHttpClient;
    private static Handler mainHandler;

    private HttpClient() {
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /** Runs the callback step on the main thread. */
    public static synchronized void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    /** A form post: params, and files as a multipart body. */
    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    /** A post whose body is the text given to content(). */
    public static RequestBuilder postString() {
        return new RequestBuilder(true);
    }
}

// Stand-in for okhttputils' RequestCall (no registry serves okhttputils): runs a built OkHttp 3
// call, either at once or in the background with the result handed to a callback on the main
// thread.
package com.network.http.client.request;

import com.network.http.client.HttpClient;
import com.network.http.client.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class RequestCall {

    private final Call call;

    public RequestCall(Call call) {
        this.call = call;
    }

    /** Runs the call on this thread and returns the response. */
    public Response execute() throws IOException {
        return call.execute();
    }

    public <T> void execute(final Callback<T> callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, e, callback);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        deliverError(call, new IOException("Canceled!"), callback);
                        return;
                    }
                    if (!response.isSuccessful()) {
                        deliverError(call, new IOException("request failed, response code is " + response.code()), callback);
                        return;
                    }
                    // Callbacks always get id 0 here, while okhttputils passes on the id set on
                    // the builder.
                    final T result = callback.parseResponse(response, 0);
                    HttpClient.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, 0);
                        }
                    });
                } catch (Exception e) {
                    deliverError(call, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    public void cancel() {
        call.cancel();
    }

    private static void deliverError(final Call call, final Exception e, final Callback<?> callback) {
        HttpClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, 0);
            }
        });
    }
}

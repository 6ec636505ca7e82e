// Stand-in for okhttputils' Callback (no registry serves okhttputils): what a background request
// does with its response. parseResponse runs on the network thread, the rest on the main thread.
package com.network.http.client.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Lacks okhttputils' onBefore and onAfter.
 */
public abstract class Callback<T> {

    public abstract T parseResponse(Response response, int id) throws Exception;

    public void inProgress(float progress, long total, int id) {
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}

// Stand-in for okhttputils' StringCallback (no registry serves okhttputils): hands on the
// response body as text.
package com.network.http.client.callback;

import java.io.IOException;

import okhttp3.Response;

public abstract class ResponseCallback extends Callback<String> {

    @Override
    public String parseResponse(Response response, int id) throws IOException {
        return response.body().string();
    }
}

// Stand-in for okhttputils' request builders (GetBuilder, PostFormBuilder, PostStringBuilder),
// which no registry serves: collects url, headers, params, files or text content and builds an
// OkHttp 3 request.
package com.network.http.client.builder;

import com.network.http.client.HttpClient;
import com.network.http.client.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestBuilder {

    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    private final boolean post;
    private String url;
    private String content;
    private Map<String, String> params;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<Object[]> files = new ArrayList<>();

    public RequestBuilder(boolean post) {
        this.post = post;
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    public RequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public RequestBuilder addFile(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    public RequestBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public RequestCall build() {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        // For a GET the params are dropped here, while okhttputils' GetBuilder appends them to the
        // url as a query string.
        if (post) {
            builder.post(buildBody());
        }
        return new RequestCall(HttpClient.getOkHttpClient().newCall(builder.build()));
    }

    private RequestBody buildBody() {
        if (content != null) {
            return RequestBody.create(MEDIA_TYPE_PLAIN, content);
        }
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                multipart.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        for (Object[] file : files) {
            multipart.addFormDataPart((String) file[0], (String) file[1],
                    RequestBody.create(MEDIA_TYPE_STREAM, (File) file[2]));
        }
        return multipart.build();
    }
}

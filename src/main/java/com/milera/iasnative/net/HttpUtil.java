package com.milera.iasnative.net;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Blocking GET of the url.
     */
    public static Response get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request).execute();
    }
}

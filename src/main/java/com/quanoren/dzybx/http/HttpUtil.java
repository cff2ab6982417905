package com.quanoren.dzybx.http;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
    /**
     * The resource server's mirror list (ServerBean JSON). Runs and tests point it at this machine.
     */
    public static String RESOURCE_URL = "http://resources.example/resource";

    private static final OkHttpClient mOkClient = new OkHttpClient();

    public static void getResource(Callback callback) {
        Request request = new Request.Builder().url(RESOURCE_URL).build();
        mOkClient.newCall(request).enqueue(callback);
    }
}

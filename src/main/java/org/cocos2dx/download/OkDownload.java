/*
 * Lazily created shared entry point that wraps one OkHttpClient and starts asynchronous downloads
 * whose results reach a DownloadListener through DownloadCallback.
 */
package org.cocos2dx.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkDownload {
    private static OkDownload mOkDownload;
    private OkHttpClient mOkClient;

    public static OkDownload get() {
        if (mOkDownload == null) {
            mOkDownload = new OkDownload();
        }
        return mOkDownload;
    }

    private OkDownload() {
        mOkClient = new OkHttpClient();
    }

    public void download(String url, String path, DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; the file is written on an OkHttp worker thread.
        mOkClient.newCall(request).enqueue(new DownloadCallback(listener, path));
    }
}

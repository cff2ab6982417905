/*
 * Streams an HTTP response body into a file at a fixed path and reports the outcome to a
 * DownloadListener on the main thread. OkHttp calls onFailure or onResponse on its own thread.
 * Each of these turns its progress into a Message tagged with a state code. DownloadHandler, bound
 * to the main Looper, unpacks those messages and calls the matching listener method. One handler
 * queue carries them all, so progress updates reach the listener before the final success or
 * failure.
 */
package org.cocos2dx.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadCallback implements Callback {
    private static final String KEY_CURRENT = "key_current";
    private static final String KEY_MAX = "key_max";

    /**
     * Values of Message.what shared by the sending callback and DownloadHandler; only their
     * distinctness matters.
     */
    private static final int STATE_PREPARE = 0x1;
    private static final int STATE_FAILED = 0x2;
    private static final int STATE_LOADING = 0x3;
    private static final int STATE_SUCCESS = 0x4;

    private String mPath;
    private DownloadHandler mHandler;

    DownloadCallback(DownloadListener listener, String path) {
        this.mPath = path;
        // Binding the handler to the main Looper is what moves every listener call off the OkHttp
        // thread.
        mHandler = new DownloadHandler(Looper.getMainLooper(), listener, path);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The IOException is dropped; the listener only ever receives the fixed text set in
        // DownloadHandler.
        Message message = mHandler.obtainMessage();
        message.what = STATE_FAILED;
        mHandler.sendMessage(message);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        boolean completed = false;
        ResponseBody body = response.body();
        if (body != null) {
            body.contentLength();
            InputStream is = body.byteStream();
            FileOutputStream fos = new FileOutputStream(mPath);
            // The total sent with each progress message is whatever available() reports before the
            // first read, not the response's declared length.
            long max = is.available();
            long current = 0;
            try {
                byte[] bytes = new byte[2048];
                int len;
                while ((len = is.read(bytes)) != -1) {
                    current += len;
                    fos.write(bytes, 0, len);
                    // One LOADING message per read, carrying the running total: a 5000-byte body
                    // read in full 2048-byte chunks yields current values 2048, 4096 and 5000.
                    Message msg = mHandler.obtainMessage();
                    msg.what = STATE_LOADING;
                    Bundle bundle = new Bundle();
                    bundle.putLong(KEY_CURRENT, current);
                    bundle.putLong(KEY_MAX, max);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
                completed = true;
            } catch (Exception e) {
                Message message = mHandler.obtainMessage();
                message.what = STATE_FAILED;
                mHandler.sendMessage(message);
            } finally {
                fos.flush();
                fos.close();
                is.close();
                // SUCCESS is sent only after the file is flushed and closed, so onSuccess sees the
                // complete file.
                if (completed) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = STATE_SUCCESS;
                    mHandler.sendMessage(msg);
                }
            }
        } else {
            // A response without a body counts as a failure.
            Message message = mHandler.obtainMessage();
            message.what = STATE_FAILED;
            mHandler.sendMessage(message);
        }
    }

    private static class DownloadHandler extends Handler {
        private DownloadListener mListener;
        private String mPath;

        public DownloadHandler(Looper looper, DownloadListener listener, String path) {
            super(looper);
            this.mListener = listener;
            this.mPath = path;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_PREPARE:
                    if (mListener != null) {
                        mListener.onPrepare();
                    }
                    break;
                case STATE_FAILED:
                    if (mListener != null) {
                        mListener.onFailed("Download Failed");
                    }
                    break;
                case STATE_LOADING:
                    Bundle bundle = msg.peekData();
                    if (bundle != null) {
                        long current = bundle.getLong(KEY_CURRENT);
                        long max = bundle.getLong(KEY_MAX);
                        // Negative counts are dropped; both values read as 0 if the bundle lacks
                        // them.
                        if (mListener != null && current >= 0 && max >= 0) {
                            mListener.onDownloading(current, max);
                        }
                    }
                    break;
                case STATE_SUCCESS:
                    if (mListener != null) {
                        mListener.onSuccess(mPath);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

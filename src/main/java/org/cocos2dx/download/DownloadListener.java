/*
 * Callbacks that receive download progress, failure text and the saved file path.
 */
package org.cocos2dx.download;

public interface DownloadListener {
    void onPrepare();

    void onFailed(String value);

    void onDownloading(long current, long max);

    void onSuccess(String path);
}

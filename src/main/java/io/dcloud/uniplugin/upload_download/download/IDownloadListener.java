/*
 * Callbacks for one download: start, progress, then success or an error.
 */
package io.dcloud.uniplugin.upload_download.download;

public interface IDownloadListener {
    void onError(String error);
    void onStart();
    void onProgress(int progress);
    void onSuccess();
}

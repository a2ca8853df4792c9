package io.dcloud.uniplugin.upload_download.download;

/**
 * One download: the file's URL and who hears of its progress. Where it goes comes from FileInfo.
 */
public class DownloadTask {
    private final String mUri;
    /**
     * Null until setmDownloadListener is called, so progress reporters must allow for none.
     */
    private IDownloadListener mDownloadListener;

    public DownloadTask(String uri, String filePath) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    public IDownloadListener getmDownloadListener() {
        return mDownloadListener;
    }

    public void setmDownloadListener(IDownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }
}

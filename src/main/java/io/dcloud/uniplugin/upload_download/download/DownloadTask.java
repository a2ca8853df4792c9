package io.dcloud.uniplugin.upload_download.download;

/**
 * One download: the file's URL, where it goes, and who hears of its progress.
 */
public class DownloadTask {
    private final String mUri;
    private final String mFilePath;
    private IDownloadListener mDownloadListener;

    public DownloadTask(String uri, String filePath) {
        mUri = uri;
        mFilePath = filePath;
    }

    public String getUri() {
        return mUri;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public IDownloadListener getmDownloadListener() {
        return mDownloadListener;
    }

    public void setmDownloadListener(IDownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }
}

/*
 * Runs file downloads as background tasks through one lazily created instance, whose constructor
 * makes sure the download directory exists. addTask ignores a URL that is already downloading.
 * Otherwise it starts a FileDownLoadTask whose listener forwards every event to the caller's
 * listener. On success or error, that listener removes the URL from the in-progress list so it can
 * be requested again.
 */
package io.dcloud.uniplugin.upload_download.download;

import io.dcloud.uniplugin.base.FileInfo;
import io.dcloud.uniplugin.base.FileUtils;
import io.dcloud.uniplugin.base.SessionManager;

import java.io.File;
import java.util.ArrayList;

public class DownloadTaskManager {

    private static DownloadTaskManager sInstance;
    /**
     * URLs of downloads started and not yet finished, used to reject duplicate requests.
     */
    private ArrayList<String> mDownloadUrls;

    private DownloadTaskManager() {
        mDownloadUrls = new ArrayList<String>();

        // create the download directory if missing
        String logPath = FileUtils.getDownfileDir(SessionManager.mContext);
        File dir = new File(logPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static DownloadTaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadTaskManager();
        }
        return sInstance;
    }

    public void addTask(final String url, String filePath, IDownloadListener listener) {
        if (mDownloadUrls.contains(url)) {
            return;
        }

        DownloadTask dt = new DownloadTask(url, filePath);

        dt.setmDownloadListener(listener);

        // The FileInfo supplies the local file that is actually written and the URI used to clear
        // the in-progress entry.
        FileInfo fi = FileInfo.getFileInfoFromUri(url);

        download(dt, fi);

        mDownloadUrls.add(url);
    }

    private void download(final DownloadTask task, final FileInfo fileInfo) {
        // The wrapper null-checks the caller's listener on every event, so a task without one
        // still runs and still clears its entry.
        new FileDownLoadTask(
                new IDownloadListener() {

                    @Override
                    public void onSuccess() {
                        if (task.getmDownloadListener() != null) {
                            task.getmDownloadListener().onSuccess();
                        }
                        onDownloadFinished(fileInfo.getUri(), true);
                    }

                    @Override
                    public void onStart() {
                        if (task.getmDownloadListener() != null) {
                            task.getmDownloadListener().onStart();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (task.getmDownloadListener() != null) {
                            task.getmDownloadListener().onProgress(progress);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (task.getmDownloadListener() != null) {
                            task.getmDownloadListener().onError(error);
                        }
                        onDownloadFinished(fileInfo.getUri(), false);
                    }

                }, SessionManager.mContext).execute(task.getUri(),
                fileInfo.getLocalFile());
    }

    private void onDownloadFinished(String url, boolean isSuccess) {
        mDownloadUrls.remove(url);
    }

}

/*
 * Prepares a video for preview. It uses the "LocalPath" file when it exists; otherwise it derives
 * a local path from "RemoteUrl" through FileInfo and downloads the file with DownloadTaskManager
 * if that path does not exist yet. The download callbacks post to the UI thread to show and hide a
 * loading dialog, and play is called once the download succeeds.
 */
package io.dcloud.uniplugin.chat.ui;

import android.os.Bundle;

import io.dcloud.uniplugin.base.FileInfo;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.upload_download.download.DownloadTaskManager;
import io.dcloud.uniplugin.upload_download.download.IDownloadListener;

import java.io.File;

import uni.dcloud.io.uniplugin_module.R;

/*
* 预览视频
* */
public class VideoPreviewActivity extends BaseActivity {
    /**
     * Taken from the "RemoteUrl" extra; it is used both to derive the local path and as the
     * download source.
     */
    private String mRemoteVideoUrl;
    /**
     * Starts as the "LocalPath" extra and is replaced by the path derived from the URL when that
     * file is missing.
     */
    private String mLocalVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.video_preview_activity_layout;
    }

    private void initView() {
        mLocalVideoPath = getIntent().getStringExtra("LocalPath");
        mRemoteVideoUrl = getIntent().getStringExtra("RemoteUrl");

        // For example, an existing LocalPath plays directly. Otherwise, a previously downloaded
        // copy at the derived path plays without a new download.
        if (!UtilTools.isEmpty(mLocalVideoPath) && new File(mLocalVideoPath).exists()) {
            play();
        } else {
            mLocalVideoPath = FileInfo.getFileInfoFromUri(mRemoteVideoUrl).getLocalFile();
            if (!new File(mLocalVideoPath).exists()) {
                downloadVideo();
            } else {
                play();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the title bar each time the screen returns to the foreground.
        showTitleBar(false);
    }

    //播放视频
    private void play() {
    }

    //下载视频
    private void downloadVideo() {
        IDownloadListener downloadListener = new IDownloadListener() {
            @Override
            public void onStart() {
                // Each callback posts its work to the UI thread because it changes the loading
                // dialog.
                runOnUiThread(() -> {
                    VideoPreviewActivity.this.showLoading("下载中...");
                });
            }

            @Override
            public void onProgress(int progress) {
            }
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    VideoPreviewActivity.this.hideLoading();
                    // The dialog is hidden first, and play runs only after the file has been fully
                    // downloaded.
                    play();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // An error only hides the dialog; the screen stays open and nothing is played.
                    VideoPreviewActivity.this.hideLoading();
                });
            }
        };

        // Queues the download; results come back only through downloadListener.
        DownloadTaskManager.getInstance().addTask(mRemoteVideoUrl, "DownloadVideo", downloadListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

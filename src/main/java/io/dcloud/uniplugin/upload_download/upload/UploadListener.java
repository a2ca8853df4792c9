/*
 * Callbacks for an upload's start, success and failure, each keyed by tag.
 */
package io.dcloud.uniplugin.upload_download.upload;

/**
 * 上传文件接口
 */
public interface UploadListener {

    void onStart(String tag);

    void onSuccess(String tag,String response);

    void onFailure(String tag, int errorCode, String errorMsg);

}

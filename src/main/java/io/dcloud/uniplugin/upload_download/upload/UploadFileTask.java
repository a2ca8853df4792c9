/*
 * Runs one upload off the main thread with AsyncTask and reports the outcome to an optional
 * UploadListener under a tag built from the file paths. onPreExecute sends the tag to onStart,
 * doInBackground posts the query string, form fields and files through HttpClient.postData, and
 * onPostExecute turns the returned UploadFileResult into onFailure or onSuccess. Each callback is
 * skipped when the listener is null.
 */
package io.dcloud.uniplugin.upload_download.upload;

import android.os.AsyncTask;
import android.util.Log;

import io.dcloud.uniplugin.base.HttpClient;
import io.dcloud.uniplugin.base.HttpMsgType;
import io.dcloud.uniplugin.base.SdpUtil;

import java.util.HashMap;
import java.util.List;

public class UploadFileTask extends AsyncTask<Void, Void, UploadFileResult> {

    private static String TAG = UploadFileTask.class.getSimpleName();

    private HashMap<String, String> mPostParams;
    private List<String> mFilePaths;
    private String mGetParams;
    private UploadListener mUploadListener;
    private String currentUploadFileTag;
    private HttpMsgType httpMsgType;

    public UploadFileTask(String getParams, HashMap<String, String> postParams, List<String> filePaths,HttpMsgType httpMsgType,
                          UploadListener uploadListener) {
        this.mGetParams = getParams;
        this.mPostParams = postParams;
        this.mFilePaths = filePaths;
        this.mUploadListener = uploadListener;
        // Must run after mFilePaths is assigned above, or the tag would always fall back to TAG.
        this.currentUploadFileTag = getUploadFileTag();
        this.httpMsgType = httpMsgType;
    }

    /**
     * 根据文件传递的 路径拼接打印
     */
    private String getUploadFileTag() {
        // A null or empty path list gives the class name as tag; otherwise the paths are joined
        // with commas, e.g. [a.jpg, b.png] gives "a.jpg,b.png".
        if (mFilePaths == null || mFilePaths.size() == 0) {
            return TAG;
        }
        String tag = "";
        for (int i = 0; i < mFilePaths.size(); i++) {
            if (i == 0) {
                tag += mFilePaths.get(i);
            } else {
                tag += "," + mFilePaths.get(i);
            }
        }
        return tag;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mFilePaths != null) {
            Log.e(TAG, "begin to uplaod " + mFilePaths);
        }
        if (mUploadListener != null) {
            mUploadListener.onStart(currentUploadFileTag);
        }
    }

    @Override
    protected UploadFileResult doInBackground(Void... params) {

        // 传递路径 上传文件
        return HttpClient.postData(httpMsgType.getmHttpMsg(), mGetParams, mPostParams, mFilePaths);

    }

    @Override
    protected void onPostExecute(UploadFileResult result) {
        if (result == null) {
            if (mUploadListener != null) {
                mUploadListener.onFailure(currentUploadFileTag, -1, "Have No Response");
            }
            return;
        }
        // Only status 200 counts as success; any other code and the server text go to onFailure
        // unchanged.
        if (result.getStatusCode() != 200) {
            if (mUploadListener != null) {
                mUploadListener.onFailure(currentUploadFileTag, result.getStatusCode(), result.getServerResponse());
            }
            return;
        }

        if (mUploadListener != null) {
            String response = SdpUtil.replaceSipIp(result.getServerResponse());
            mUploadListener.onSuccess(currentUploadFileTag, response);
            Log.e(TAG, "success uplaod " + response);
        }
    }

}

/*
 * Holds the outcome of an upload request, the HTTP status code and the server's response text,
 * which UploadFileTask checks against 200 to pick success or failure.
 */
package io.dcloud.uniplugin.upload_download.upload;

public class UploadFileResult {

    private int mStatusCode;
    private String mServerResponse;

    public UploadFileResult(int statusCode, String serverResponse) {
        this.mStatusCode = statusCode;
        this.mServerResponse = serverResponse;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getServerResponse() {
        return mServerResponse;
    }

    public void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public void setServerResponse(String serverResponse) {
        this.mServerResponse = serverResponse;
    }

}

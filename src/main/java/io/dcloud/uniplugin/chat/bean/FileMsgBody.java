package io.dcloud.uniplugin.chat.bean;

/**
 * A file that is uploaded before its message is sent: the local copy, and the server URL once
 * uploaded.
 */
public class FileMsgBody extends MsgBody {
    /**
     * Message.fileBody sets localPath to an empty string when there is no local copy, so test it
     * for emptiness.
     */
    private String localPath;
    /**
     * Message.fileBody fills remoteUrl and displayName from the same Message.Content value.
     */
    private String remoteUrl;
    private String displayName;
    private long size;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}

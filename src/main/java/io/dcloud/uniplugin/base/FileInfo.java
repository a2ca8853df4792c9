package io.dcloud.uniplugin.base;

import java.io.File;

/**
 * A remote file and where its download is kept: the download folder, under the URL's last path
 * segment.
 */
public class FileInfo {
    private final String mUri;
    private final String mLocalFile;

    private FileInfo(String uri, String localFile) {
        mUri = uri;
        mLocalFile = localFile;
    }

    public static FileInfo getFileInfoFromUri(String uri) {
        String name = FileUtils.getFileName(UtilTools.nullToEmpty(uri).replaceAll("[?#].*$", ""));
        return new FileInfo(uri, FileUtils.getDownfileDir(SessionManager.mContext) + File.separator + name);
    }

    public String getUri() {
        return mUri;
    }

    public String getLocalFile() {
        return mLocalFile;
    }
}

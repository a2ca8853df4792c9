/*
 * Picture message body: the file fields plus a thumbnail path that Message copies from Thumbnail.
 */
package io.dcloud.uniplugin.chat.bean;

public class ImageMsgBody extends FileMsgBody {
    private String thumbPath;

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
}

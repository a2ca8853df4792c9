package io.dcloud.uniplugin.chat.bean;

/**
 * extra holds the path of the video's first-frame picture.
 */
public class VideoMsgBody extends FileMsgBody {
    private String extra;
    private int duration;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

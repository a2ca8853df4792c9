/*
 * Voice message body: the file fields plus a duration, which Message fills from MediaLength.
 */
package io.dcloud.uniplugin.chat.bean;

/**
 * duration is in seconds.
 */
public class AudioMsgBody extends FileMsgBody {
    private int duration;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

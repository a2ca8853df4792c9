/*
 * Plain text message body; message holds the text copied from Content.
 */
package io.dcloud.uniplugin.chat.bean;

public class TextMsgBody extends MsgBody {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * Holds one chat message in two forms: public column fields that are stored, and private send
 * state with a typed body. The event constructor fills the columns from a pushed event and then
 * calls getMessageBody. getMessageBody derives the body from Content, LocalPath, MediaLength and
 * Thumbnail. setListener relies on that body being built already: it fetches a voice file that has
 * no local copy and reports the update.
 */
package io.dcloud.uniplugin.chat.bean;

import io.dcloud.uniplugin.base.FileInfo;
import io.dcloud.uniplugin.base.FileUtils;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.websocket.event.IMessageUpdateListener;
import io.dcloud.uniplugin.chat.websocket.event.P2pMessageEvent;
import io.dcloud.uniplugin.upload_download.download.DownloadTaskManager;
import io.dcloud.uniplugin.upload_download.download.IDownloadListener;

import java.util.UUID;
import java.util.regex.Matcher;

/**
 * A chat message as stored in the Messages table. senderId is "right" for the user's own
 * messages and "left" for received ones.
 */
public class Message extends BaseBean {
    /**
     * These capitalised fields are what getMessageBody reads, so set Content, LocalPath,
     * MediaLength and Thumbnail before building or rebuilding the body.
     */
    public String GroupID;
    public String ReceiverID;
    public String SendUserID;
    public String SendUserName;
    public String SendLeftPeer;
    public String SocketMessageType;
    public String SubEvent;
    public String Command;
    public String Content;
    public String LocalPath;
    public int MediaLength;
    public String Thumbnail;
    public boolean Unread;
    public boolean IsGroup;

    private String uuid;
    private String msgId;
    private String senderId;
    private String targetId;
    private long sentTime;
    private MsgSendStatus sentStatus = MsgSendStatus.DEFAULT;
    /**
     * A Message whose type is never set builds a TextMsgBody, because Text falls to the default
     * branch of getMessageBody.
     */
    private MsgType msgType = MsgType.Text;
    private MsgBody body;
    /**
     * Marked transient, so Java serialization leaves the listener out, and so does Gson with its
     * default settings.
     */
    private transient IMessageUpdateListener listener;

    public Message() {
    }

    /**
     * A received message from a pushed chat.p2p.message or chat.group.message event.
     */
    public Message(P2pMessageEvent.ParamsBean params) {
        // The content and its fromContact are dereferenced without checks, so both must be present
        // in the pushed event.
        P2pMessageEvent.ParamsBean.ContentBean content = params.getContent();
        SubEvent = params.getSubEvent();
        // Only the exact sub-event "chat.group.message" marks a group message; any other value,
        // null included, gives a one-to-one message.
        IsGroup = "chat.group.message".equals(SubEvent);
        Command = content.getCommand();
        GroupID = UtilTools.nullToEmpty(content.getGroupID());
        ReceiverID = content.getReceiverID();
        SendUserID = content.getFromContact().get_id();
        SendUserName = content.getFromContact().getDisplayName();
        SendLeftPeer = content.getFromContact().getLeftPeer();
        SocketMessageType = "ChatMessage";
        Content = content.getContent();
        Unread = true;
        // Each parse draws a new random uuid, so the same pushed event parsed twice yields two
        // messages with different uuids.
        uuid = UUID.randomUUID().toString();
        senderId = "left";
        targetId = "right";
        sentTime = content.getCreateTime();
        sentStatus = MsgSendStatus.SENT;
        // The loop has no break and compares names ignoring case, so "filepic" selects FilePic; an
        // unknown or null mime type leaves the Text default.
        for (MsgType type : MsgType.values()) {
            if (type.name().equalsIgnoreCase(content.getChatMimeType())) {
                msgType = type;
            }
        }
        // The body is built here so it already exists when setListener checks whether it is a
        // voice body.
        getMessageBody();
    }

    /**
     * Builds the body from Content (the text, the location or the file's URL) and the local
     * fields, and keeps it.
     */
    public MsgBody getMessageBody() {
        // Each call replaces the stored body with a new object, so anything set on the old body
        // and not on these fields is lost.
        switch (msgType) {
            case Location:
                LocationMsgBody location = new LocationMsgBody();
                location.setMessage(Content);
                // "placeHlatHlng"; the place may itself contain "H"
                Matcher parts = LocationMsgBody.PLACE_LAT_LNG.matcher(UtilTools.nullToEmpty(Content));
                // lookingAt needs a match only at the start of Content; without one, the place,
                // lat and lng stay unset and only the raw text is kept.
                if (parts.lookingAt()) {
                    location.setRealLocation(parts.group(1));
                    location.setLat(UtilTools.parseDouble(parts.group(2)));
                    location.setLng(UtilTools.parseDouble(parts.group(3)));
                }
                body = location;
                break;
            case FilePic:
                ImageMsgBody image = new ImageMsgBody();
                image.setThumbPath(Thumbnail);
                body = fileBody(image);
                break;
            case FileVideo:
                VideoMsgBody video = new VideoMsgBody();
                video.setExtra(UtilTools.nullToEmpty(Thumbnail));
                // MediaLength is copied unchanged, so it must already be in seconds, the unit
                // AudioMsgBody and this body use.
                video.setDuration(MediaLength);
                body = fileBody(video);
                break;
            case FileAudio:
                AudioMsgBody audio = new AudioMsgBody();
                audio.setDuration(MediaLength);
                body = fileBody(audio);
                break;
            case FileData:
                body = fileBody(new FileMsgBody());
                break;
            default:
                TextMsgBody text = new TextMsgBody();
                text.setMessage(Content);
                body = text;
        }
        return body;
    }

    /**
     * Shared by the four file types: Content is taken as the server URL, and the display name is
     * derived from that same URL.
     */
    private FileMsgBody fileBody(FileMsgBody file) {
        file.setRemoteUrl(Content);
        file.setLocalPath(UtilTools.nullToEmpty(LocalPath));
        file.setDisplayName(FileUtils.getFileName(Content));
        return file;
    }

    public String getContent() {
        return Content;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public MsgSendStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(MsgSendStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public MsgBody getBody() {
        return body;
    }

    public void setBody(MsgBody body) {
        this.body = body;
    }

    /**
     * The listener is told when this message changes: a voice message with no local file fetches
     * its remote file, sets LocalPath and the body's local path, then tells the listener.
     */
    public void setListener(IMessageUpdateListener listener) {
        this.listener = listener;
        // Returns early for a missing or non-voice body, or for a voice body that already has a
        // local path; only a voice message without its file starts a download.
        if (!(body instanceof AudioMsgBody) || !UtilTools.isEmpty(((AudioMsgBody) body).getLocalPath())) {
            return;
        }
        // Resolved before the download starts, so that onSuccess can read where the file was
        // stored.
        final FileInfo fileInfo = FileInfo.getFileInfoFromUri(Content);
        DownloadTaskManager.getInstance().addTask(Content, "download", new IDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // Both LocalPath and the body get the path, so a later getMessageBody rebuild
                // keeps the downloaded file.
                LocalPath = fileInfo.getLocalFile();
                ((AudioMsgBody) body).setLocalPath(LocalPath);
                // Reads the field when the download ends, so the listener notified is the one set
                // most recently.
                Message.this.listener.onSingleMessageUpdated(Message.this);
            }

            @Override
            public void onProgress(int progress) {
            }

            // On failure nothing changes and LocalPath stays empty, so the next setListener call
            // starts another download.
            @Override
            public void onError(String errorInfo) {
            }
        });
    }
}

/*
 * Builds outgoing chat messages from a type tag and a content string, stores each one through
 * ChatDAO, then sends it over HTTP, uploading the local file first for the picture, video, audio
 * and data types. sendMessage records the conversation id, the group flag and the JS callback on
 * the shared singleton; getBaseSendMessage reads the first two. Every later change to SENT or
 * FAILED is written back through updateLocalMessage and pushed to that callback as a map. File
 * messages go through uploadFileMessage, whose ChatFileUploadListener stores the returned remote
 * URL in the body before calling sendHttpChatMessage.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.base.FileUtils;
import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpMsgType;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.base.http.HttpChatMessage;
import io.dcloud.uniplugin.chat.bean.AudioMsgBody;
import io.dcloud.uniplugin.chat.bean.ChatUploadFileResult;
import io.dcloud.uniplugin.chat.bean.FileMsgBody;
import io.dcloud.uniplugin.chat.bean.ImageMsgBody;
import io.dcloud.uniplugin.chat.bean.LocationMsgBody;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgSendStatus;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.bean.TextMsgBody;
import io.dcloud.uniplugin.chat.bean.VideoMsgBody;
import io.dcloud.uniplugin.chat.services.HttpService;
import io.dcloud.uniplugin.chat.websocket.event.SendChatMessageListener;
import io.dcloud.uniplugin.upload_download.upload.UploadFileTask;
import io.dcloud.uniplugin.upload_download.upload.UploadListener;
import io.dcloud.uniplugin.webrtc.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

public class SendChatMessageUtil {

    private final static String TAG = "SendChatMessageUtil";
    private static SendChatMessageUtil sInstance;
    /**
     * Set by each accepted sendMessage call and read by getBaseSendMessage, so these describe the
     * conversation of the message currently being built.
     */
    public boolean isGroup;
    public String conversationId;
    private Context mContext;
    private ChatDAO mChatDAO;
    /**
     * Replaced on every accepted sendMessage call; status updates from uploads or sends still in
     * flight go to whichever callback is current when they arrive.
     */
    private UniJSCallback sendMessageCallback;

    /**
     * Lazily creates the single shared instance; the context from the first call is kept, and
     * context arguments on later calls are ignored.
     */
    public static SendChatMessageUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SendChatMessageUtil(context);
        }
        return sInstance;
    }

    private SendChatMessageUtil(Context context) {
        this.mContext = context;
        mChatDAO = new ChatDAO(context);
    }

    /**
     * Returns with no save and no callback when type, content or conversation id is empty. An
     * unknown type also does nothing, but only after the callback, id and group flag have been
     * stored. For Text and Location, content is the message text; for the File types it is a local
     * file path.
     */
    public void sendMessage(String content, String type, String conversationId, boolean isGroup,
                            UniJSCallback sendMessageCallback) {
        if (UtilTools.isEmpty(type)) return;
        if (UtilTools.isEmpty(content)) return;
        if (UtilTools.isEmpty(conversationId)) return;
        this.sendMessageCallback = sendMessageCallback;
        this.conversationId = conversationId;
        this.isGroup = isGroup;
        switch (type) {
            case "Text":
                sendTextMsg(content);
                break;
            case "Location":
                sendLocationMsg(content);
                break;
            case "FilePic":
                sendImageMessage(content);
                break;
            case "FileVideo":
                sendVideoMessage(content);
                break;
            case "FileAudio":
                sendAudioMessage(content);
                break;
            case "FileData":
                sendFileMessage(content);
                break;
            default:
                break;
        }

    }

    private void sendTextMsg(String content) {
        // Saving before sending gives the message its ChatDAO id before any status update is
        // written back.
        Message sms = getBaseSendMessage(MsgType.Text);
        TextMsgBody textMsgBody = new TextMsgBody();
        textMsgBody.setMessage(content);
        sms.setBody(textMsgBody);
        sms.Content = content;
        saveMessage(sms);
        sendHttpChatMessage(sms);
    }


    private void sendLocationMsg(String content) {
        Message sms = getBaseSendMessage(MsgType.Location);
        LocationMsgBody locationMsgBody = new LocationMsgBody();
        locationMsgBody.setMessage(content);
        // A location string is expected as "placeHlatHlng", e.g. "ParkH39.9H116.4" gives place
        // "Park", lat 39.9, lng 116.4; the place may itself hold an "H". Without the two numbers
        // only the raw text is kept and lat/lng stay unset.
        Matcher parts = LocationMsgBody.PLACE_LAT_LNG.matcher(content);
        // lookingAt only needs a match from the start of the string, so trailing text after the
        // longitude does not stop parsing.
        if (parts.lookingAt()) {
            locationMsgBody.setRealLocation(parts.group(1));
            locationMsgBody.setLat(UtilTools.parseDouble(parts.group(2)));
            locationMsgBody.setLng(UtilTools.parseDouble(parts.group(3)));
        }
        sms.setBody(locationMsgBody);
        sms.Content = content;
        saveMessage(sms);
        sendHttpChatMessage(sms);
    }


    // 上传文件消息
    private void sendImageMessage(String content) {
        // Image messages carry only the local path until the upload listener adds the remote URL.
        Message sms = getBaseSendMessage(MsgType.FilePic);
        ImageMsgBody mb = new ImageMsgBody();
        mb.setLocalPath(content);
        sms.setBody(mb);
        sms.LocalPath = content;
        saveMessage(sms);
        uploadFileMessage(sms);
    }

    private void sendVideoMessage(String content) {
        Message sms = getBaseSendMessage(MsgType.FileVideo);
        // The frame from getFrameAtTime() is written as a PNG to the path from
        // FileUtils.getSnapshotPath, after deleting any file already there; PNG is lossless, so
        // the quality value 90 has no effect. Errors in either step are only logged, so the
        // message is still saved and uploaded with that snapshot path.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap frameAtTime = null;
        try {
            mediaMetadataRetriever.setDataSource(content);
            frameAtTime = mediaMetadataRetriever.getFrameAtTime();
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            Log.d(TAG, "视频读取失败：" + e.toString());
        }
        String snapshotPath = FileUtils.getSnapshotPath(content, mContext);
        File file = new File(snapshotPath);
        try {
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                frameAtTime.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            }
        } catch (Exception e) {
            Log.d(TAG, "视频缩略图路径获取失败：" + e.toString());
            e.printStackTrace();
        }
        VideoMsgBody videoBody = new VideoMsgBody();
        videoBody.setDuration(FileUtils.getLocalMediaDuration(content));
        videoBody.setLocalPath(content);
        // The snapshot path is stored twice: as the body's extra field and as the message
        // Thumbnail.
        videoBody.setExtra(snapshotPath);
        sms.LocalPath = content;
        sms.Thumbnail = snapshotPath;
        sms.setBody(videoBody);
        saveMessage(sms);
        uploadFileMessage(sms);
    }


    // 上传文件消息
    private void sendAudioMessage(String content) {
        Message sms = getBaseSendMessage(MsgType.FileAudio);
        AudioMsgBody mb = new AudioMsgBody();
        mb.setLocalPath(content);
        mb.setDuration(FileUtils.getLocalMediaDuration(content));
        sms.setBody(mb);
        sms.LocalPath = content;
        // The duration is read a second time here for MediaLength, apart from the value already
        // put in the body.
        sms.MediaLength = FileUtils.getLocalMediaDuration(content);
        saveMessage(sms);
        uploadFileMessage(sms);
    }


    // 上传文件消息
    private void sendFileMessage(String content) {

        Message sms = getBaseSendMessage(MsgType.FileData);
        FileMsgBody mb = new FileMsgBody();
        mb.setLocalPath(content);
        // Display name and size are read from the local file when the message is built.
        mb.setDisplayName(FileUtils.getFileName(content));
        mb.setSize(FileUtils.getFileLength(content));
        sms.setBody(mb);
        sms.LocalPath = content;
        saveMessage(sms);
        uploadFileMessage(sms);
    }


    /**
     * Fills the fields shared by every type from the singleton state and the session. ReceiverID
     * is always the conversation id, GroupID is set only for groups, and SubEvent selects the
     * group or one-to-one event name. Sender id and name come from SessionManager keys; status
     * starts as SENDING and the time is the current epoch milliseconds.
     */
    private Message getBaseSendMessage(MsgType msgType) {
        Message sms = new Message();

        //sender info
        sms.setUuid(UUID.randomUUID() + "");
        // Fixed sender and target values, the same for every outgoing message.
        sms.setSenderId("right");
        sms.setTargetId("left");
        sms.SendUserID = SessionManager.getInstance().getString("LoginUserID");
        sms.ReceiverID = conversationId;
        sms.SendUserName = SessionManager.getInstance().getString("RegistInfoUserName");
        sms.SubEvent = isGroup ? "chat.group.message" : "chat.p2p.message";
        sms.SocketMessageType = "ChatMessage";
        sms.Command = "DisplayMessage";
        sms.IsGroup = isGroup;
        if (isGroup) {
            sms.GroupID = conversationId;
        }
        sms.Unread = false;
        //msg
        sms.setSentTime(System.currentTimeMillis());
        sms.setSentStatus(MsgSendStatus.SENDING);
        sms.setMsgType(msgType);
        return sms;
    }


    private void saveMessage(Message sms) {
        // The id returned by ChatDAO.saveMessage becomes the message id, stored as a string.
        sms.setMsgId(String.valueOf(mChatDAO.saveMessage(sms)));
    }


    private void updateLocalMessage(Message sms) {
        mChatDAO.updateMessage(sms);
    }


    private void updateMsg(Message msg) {
        if (sendMessageCallback != null) {
            // The message goes to JSON and back into a map, so the JS side receives a plain
            // key-value object; with no callback set, only the stored row changes.
            sendMessageCallback.invoke(GsonUtil.jsonToMap(GsonUtil.objectToJson(msg)));
        }
    }


    //上传文件
    private void uploadFileMessage(final Message msg) {
        // Without a network the message is marked failed before any upload is attempted.
        boolean networkAvailable = NetworkUtil.isNetworkAvailable(mContext);
        // 直接更新为发送失败
        if (!networkAvailable) {
            msg.setSentStatus(MsgSendStatus.FAILED);
            updateLocalMessage(msg);
            updateMsg(msg);
            return;
        }

        // The cast requires every message routed here to have a FileMsgBody-compatible body. A
        // remote URL that is already set skips the upload and sends directly.
        FileMsgBody mb = (FileMsgBody) msg.getBody();
        String url = mb.getRemoteUrl();
        if (UtilTools.isEmpty(url)) {
            // 发送文件消息 需要先上传文件
            List<String> localPaths = new ArrayList<>();
            localPaths.add(mb.getLocalPath());
            // Uploads a single path; the listener holds the message so the upload result can be
            // attached to it.
            UploadFileTask uploadFileTask = new UploadFileTask(null, null, localPaths,
                    HttpMsgType.UploadFile, new ChatFileUploadListener(msg));
            uploadFileTask.execute();
        } else {
            sendHttpChatMessage(msg);
        }
    }

    //http 发送
    private void sendHttpChatMessage(final Message sms) {
        // Same offline rule as for uploads: mark FAILED, store it and notify, with no send
        // attempted.
        boolean networkAvailable = NetworkUtil.isNetworkAvailable(mContext);
        if (!networkAvailable) {
            sms.setSentStatus(MsgSendStatus.FAILED);
            updateLocalMessage(sms);
            updateMsg(sms);
            return;
        }
        HttpMsgType httpMsgType = HttpMsgType.ChatMessage;
        // The HttpChatMessage comes from the ChatMessage constant and is loaded with this message
        // and receiver before sendHttpMsgToAss uses that constant.
        HttpChatMessage httpChatMessage = (HttpChatMessage) httpMsgType.getmHttpMsg();
        httpChatMessage.setmSMS(sms);
        httpChatMessage.setmReceiverID(sms.ReceiverID);
        // This listener reports the later outcome of the send, while the boolean result below
        // covers a send that could not start.
        httpChatMessage.setmSendChatMessageListener(new SendChatMessageListener() {
            @Override
            public void onSendSuccess(Message msg) {
                msg.setSentStatus(MsgSendStatus.SENT);
                updateLocalMessage(msg);
                updateMsg(msg);
            }

            @Override
            public void onSendFailure(Message sms) {
                sms.setSentStatus(MsgSendStatus.FAILED);
                updateLocalMessage(sms);
                updateMsg(sms);
            }
        });

        boolean result = HttpService.instance()
                .sendHttpMsgToAss(httpMsgType, "");
        // 直接发送失败
        if (!result) {
            sms.setSentStatus(MsgSendStatus.FAILED);
            updateLocalMessage(sms);
            updateMsg(sms);
        }
    }


    /**
     * Turns UploadFileTask results into message state: success attaches the URL and moves on to
     * sending, failure marks the message FAILED and notifies.
     */
    class ChatFileUploadListener implements UploadListener {
        private Message mSms;

        public ChatFileUploadListener(Message msg) {
            this.mSms = msg;

        }

        @Override
        public void onStart(String filePath) {
            Log.d(TAG, "文件上传开始 filePath : " + filePath);

        }

        @Override
        public void onSuccess(String filePath, String serverResponse) {
            Log.d(TAG, String.format("文件上传成功 filePath : %s, serverResponse %s", filePath, serverResponse));
            // An empty response gives no remote URL, so the message is marked failed.
            if (UtilTools.isEmpty(serverResponse)) {
                onFailure(filePath, 0, serverResponse);
                return;
            }
            ChatUploadFileResult result = GsonUtil.jsonToBean(serverResponse,
                    ChatUploadFileResult.class);
            FileMsgBody mb = (FileMsgBody) mSms.getBody();
            // The uploaded file's HTTP path becomes both the body's remote URL and Content. The
            // row is updated before sending, with status still SENDING and no callback, so the
            // stored message keeps the URL even if the send then fails.
            String httpUrl = result.getHttpPath();
            mb.setRemoteUrl(httpUrl);
            mSms.Content = httpUrl;
            updateLocalMessage(mSms);
            sendHttpChatMessage(mSms);
        }

        @Override
        public void onFailure(String filePath, int statusCode, String serverResponse) {
            Log.e(TAG, String.format("文件上传失败 filePath : %s, code : %s serverResponse %s", filePath
                    , statusCode, serverResponse));
            // Also reached from onSuccess with status code 0 when the response is empty.
            mSms.setSentStatus(MsgSendStatus.FAILED);
            updateLocalMessage(mSms);
            updateMsg(mSms);
        }
    }
}

/*
 * Sends one chat message, either point-to-point or to a group, and reports how the send went.
 * setmSMS must run before the parameters are built. It copies the group flag and the receiver, and
 * through getmChatMimeType it derives the mime type and the content string from the message body.
 * initCustomParams then picks "SentSms2Grp" or "SentSmsP2p" through getMethodType and puts the
 * receiver under GroupID or ReceiverID. sendBroadcast parses the reply, marks the message SENT or
 * FAILED, notifies the optional listener, and finally forwards the raw reply through the default
 * broadcast.
 */
package io.dcloud.uniplugin.base.http;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.chat.bean.AudioMsgBody;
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

public class HttpChatMessage extends HttpMsg {
    private String actionType = "ChatMessage";
    private String p2PMethodType = "SentSmsP2p";
    private String groupMethodType = "SentSms2Grp";
    /**
     * This flag decides both the method name and the key the receiver is sent under. It stays
     * false until setmSMS copies it from the message.
     */
    private boolean isGroup = false;

    private Message mSMS;
    private String mReceiverID;
    private String mChatMimeType;
    private String mContent;
    /**
     * Optional. Each notification checks it for null, so a send without a listener still updates
     * the message status.
     */
    private SendChatMessageListener mSendChatMessageListener;
    public static final String ATTRIBUTE_CONTENT = "MessageContent";

    public void setmSendChatMessageListener(SendChatMessageListener mSendChatMessageListener) {
        this.mSendChatMessageListener = mSendChatMessageListener;
    }

    /**
     * setmSMS overwrites mReceiverID, so a receiver set here only takes effect if this setter is
     * called after setmSMS.
     */
    public void setmReceiverID(String mReceiverID) {
        this.mReceiverID = mReceiverID;
    }

    public void setmSMS(Message mSMS) {
        this.mSMS = mSMS;
        this.isGroup = mSMS.IsGroup;
        // This value is replaced inside getmChatMimeType, so the content that gets sent is the one
        // derived from the message body.
        this.mContent = mSMS.getContent();
        // getmChatMimeType sets both mChatMimeType and mContent as side effects, and its return
        // value stores the same mime type again.
        this.mChatMimeType = getmChatMimeType();
        this.mReceiverID = mSMS.ReceiverID;
    }

    @Override
    protected void initCustomParams() {
        // The user ID comes from SettingUtil, while the session ID comes from SessionManager; the
        // other requests read both from SessionManager.
        String loginUserID = SettingUtil.getInstance(SessionManager.mContext).getLoginUserID();
        String sessionID = SessionManager.getInstance().getString("LoginSessionID");
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        mParams.put("User", loginUserID);
        mParams.put("SessionID", sessionID);
        mParams.put("ChatMimeType", mChatMimeType);
        mParams.put("Content", mContent);
        // Example: a group message to "g1" gives Method "SentSms2Grp" and GroupID "g1". A
        // one-to-one message to the same ID gives Method "SentSmsP2p" and ReceiverID "g1".
        if (isGroup) {
            mParams.put("GroupID", mReceiverID);
        } else {
            mParams.put("ReceiverID", mReceiverID);
        }
    }

    @Override
    public void sendBroadcast(String msg) {
        // A null reply counts as a failed send, and it is still passed as null to
        // defaultSendBroadcast at the end.
        if (msg == null) {
            mSMS.setSentStatus(MsgSendStatus.FAILED);
            if (mSendChatMessageListener != null)
                mSendChatMessageListener.onSendFailure(mSMS);
        } else {
            try {
                SendMessageResponse response = GsonUtil.jsonToBean(msg, SendMessageResponse.class);
                // Success needs both the Succeed flag and a Result equal to
                // HttpService.KEY_ID_SUCCESS. If either check fails, the message is marked FAILED.
                if (response.getSucceed() && response.getResult() == HttpService.KEY_ID_SUCCESS) {
                    mSMS.setSentStatus(MsgSendStatus.SENT);
                    if (mSendChatMessageListener != null)
                        mSendChatMessageListener.onSendSuccess(mSMS);
                } else {
                    mSMS.setSentStatus(MsgSendStatus.FAILED);
                    if (mSendChatMessageListener != null)
                        mSendChatMessageListener.onSendFailure(mSMS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mSMS.setSentStatus(MsgSendStatus.FAILED);
                if (mSendChatMessageListener != null)
                    mSendChatMessageListener.onSendFailure(mSMS);
            }
        }
        // The raw reply is forwarded in every branch, after the message status and the listener
        // have been updated.
        defaultSendBroadcast(msg);
    }

    @Override
    public String getActionType() {
        return actionType;
    }

    @Override
    public String getMethodType() {
        // The method is chosen from isGroup at call time, so it depends on setmSMS having run
        // first.
        if (isGroup)
            return groupMethodType;
        else
            return p2PMethodType;
    }

    /**
     * Reads the message type and casts the body to the matching body class. The mime type is the
     * enum constant's name. For picture, audio, video and file messages, the content is the body's
     * remote URL. Example: a Location body with message "Office", lat 30.5 and lng 114.3 gives the
     * content "OfficeH30.5H114.3".
     */
    public String getmChatMimeType() {
        MsgType msgType = mSMS.getMsgType();
        switch (msgType) {
            case FilePic:
                mChatMimeType = MsgType.FilePic.name();
                mContent = ((ImageMsgBody) mSMS.getBody()).getRemoteUrl();
                break;
            case FileAudio:
                mChatMimeType = MsgType.FileAudio.name();
                mContent = ((AudioMsgBody) mSMS.getBody()).getRemoteUrl();
                break;
            case FileVideo:
                mChatMimeType = MsgType.FileVideo.name();
                mContent = ((VideoMsgBody) mSMS.getBody()).getRemoteUrl();
                break;
            case Location:
                mChatMimeType = MsgType.Location.name();
                LocationMsgBody body = ((LocationMsgBody) mSMS.getBody());
                mContent = body.getMessage() + "H" + body.getLat() + "H" + body.getLng();
                break;
            case FileData:
                mChatMimeType = MsgType.FileData.name();
                mContent = ((FileMsgBody) mSMS.getBody()).getRemoteUrl();
                break;
            // Any other type, Text included, is sent as Text. Its body must be a TextMsgBody or
            // the cast throws ClassCastException.
            default:
                mChatMimeType = MsgType.Text.name();
                mContent = ((TextMsgBody) mSMS.getBody()).getMessage();
        }
        return mChatMimeType;
    }

    @Override
    public String getClassName() {
        return null;
    }

    /**
     * The field names are the keys read from the send reply. Only Succeed and Result decide
     * whether the message counts as sent.
     */
    class SendMessageResponse {
        private String Command;
        private String ActionID;
        private String Message;
        private String Response;
        private int Result;
        private boolean Succeed = false;

        public void setResponse(String mResponse) {
            this.Response = mResponse;
        }

        public String getResponse() {
            return this.Response;
        }

        public void setActionID(String mActionID) {
            this.ActionID = mActionID;
        }

        public String getActionID() {
            return this.ActionID;
        }

        public void setMessage(String mMessage) {
            this.Message = mMessage;
        }

        public String getMessage() {
            return this.Message;
        }

        public void setCommand(String mCommand) {
            this.Command = mCommand;
        }

        public String getCommand() {
            return this.Command;
        }

        public void setResult(int Result) {
            this.Result = Result;
        }

        public int getResult() {
            return this.Result;
        }

        public void setSucceed(boolean mSucceed) {
            this.Succeed = mSucceed;
        }

        public boolean getSucceed() {
            return this.Succeed;
        }
    }
}

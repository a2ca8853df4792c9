/*
 * Chat list adapter that turns each Message into a sent or received bubble of one of six kinds:
 * text, image, video, file, audio or location. The delegate maps a message's type and sender side
 * to a view type, and each view type maps to its own item layout. For every row, convert fills the
 * content first, then the send-status indicators, then registers child click ids that the hosting
 * screen handles through the adapter's child-click callback. A message counts as the user's own
 * when its sender id equals "right".
 */
package io.dcloud.uniplugin.chat.ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;

import io.dcloud.uniplugin.base.DateUtil;
import io.dcloud.uniplugin.base.FileUtils;
import io.dcloud.uniplugin.base.GlideUtils;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.emoji.EaseSmileUtils;
import io.dcloud.uniplugin.chat.bean.AudioMsgBody;
import io.dcloud.uniplugin.chat.bean.FileMsgBody;
import io.dcloud.uniplugin.chat.bean.ImageMsgBody;
import io.dcloud.uniplugin.chat.bean.LocationMsgBody;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgBody;
import io.dcloud.uniplugin.chat.bean.MsgSendStatus;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.bean.TextMsgBody;
import io.dcloud.uniplugin.chat.bean.VideoMsgBody;

import java.io.File;
import java.util.Date;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class ChatAdapter extends BaseQuickAdapter<Message, BaseViewHolder> {

    //文本
    private static final int TYPE_SEND_TEXT = 1;
    private static final int TYPE_RECEIVE_TEXT = 2;
    //图片
    private static final int TYPE_SEND_IMAGE = 3;
    private static final int TYPE_RECEIVE_IMAGE = 4;
    //视频
    private static final int TYPE_SEND_VIDEO = 5;
    private static final int TYPE_RECEIVE_VIDEO = 6;
    //文件
    private static final int TYPE_SEND_FILE = 7;
    private static final int TYPE_RECEIVE_FILE = 8;
    //语音
    private static final int TYPE_SEND_AUDIO = 9;
    private static final int TYPE_RECEIVE_AUDIO = 10;
    //位置
    private static final int TYPE_SEND_LOCATION = 11;
    private static final int TYPE_RECEIVE_LOCATION = 12;

    /**
     * Item layouts, bound to the view types above by registerItemType in the constructor.
     */
    private static final int SEND_TEXT = R.layout.item_text_send;
    private static final int RECEIVE_TEXT = R.layout.item_text_receive;
    private static final int SEND_IMAGE = R.layout.item_image_send;
    private static final int RECEIVE_IMAGE = R.layout.item_image_receive;
    private static final int SEND_VIDEO = R.layout.item_video_send;
    private static final int RECEIVE_VIDEO = R.layout.item_video_receive;
    private static final int SEND_FILE = R.layout.item_file_send;
    private static final int RECEIVE_FILE = R.layout.item_file_receive;
    private static final int RECEIVE_AUDIO = R.layout.item_audio_receive;
    private static final int SEND_AUDIO = R.layout.item_audio_send;
    private static final int SEND_LOCATION = R.layout.item_location_send;
    private static final int RECEIVE_LOCATION = R.layout.item_location_receive;


    public ChatAdapter(Context context, List<Message> data) {
        super(data);
        setMultiTypeDelegate(new MultiTypeDelegate<Message>() {
            @Override
            protected int getItemType(Message message) {
                // Requires a non-null sender id; "right" marks the local user's messages. For
                // example, a Location message from "right" gives TYPE_SEND_LOCATION (11), which is
                // drawn with item_location_send.
                boolean isUser = message.getSenderId().equals("right");
                //根据data返回不同的viewType
                if (MsgType.Text == message.getMsgType()) {
                    return isUser ? TYPE_SEND_TEXT : TYPE_RECEIVE_TEXT;
                } else if (MsgType.FilePic == message.getMsgType()) {
                    return isUser ? TYPE_SEND_IMAGE : TYPE_RECEIVE_IMAGE;
                } else if (MsgType.FileVideo == message.getMsgType()) {
                    return isUser ? TYPE_SEND_VIDEO : TYPE_RECEIVE_VIDEO;
                } else if (MsgType.FileData == message.getMsgType()) {
                    return isUser ? TYPE_SEND_FILE : TYPE_RECEIVE_FILE;
                } else if (MsgType.FileAudio == message.getMsgType()) {
                    return isUser ? TYPE_SEND_AUDIO : TYPE_RECEIVE_AUDIO;
                } else if (MsgType.Location == message.getMsgType()) {
                    return isUser ? TYPE_SEND_LOCATION : TYPE_RECEIVE_LOCATION;
                } else {
                    return 0;
                }
            }
        });
        //一种类型的Item则不用写
        getMultiTypeDelegate().registerItemType(TYPE_SEND_TEXT, SEND_TEXT)
                .registerItemType(TYPE_RECEIVE_TEXT, RECEIVE_TEXT)
                .registerItemType(TYPE_SEND_IMAGE, SEND_IMAGE)
                .registerItemType(TYPE_RECEIVE_IMAGE, RECEIVE_IMAGE)
                .registerItemType(TYPE_SEND_VIDEO, SEND_VIDEO)
                .registerItemType(TYPE_RECEIVE_VIDEO, RECEIVE_VIDEO)
                .registerItemType(TYPE_SEND_FILE, SEND_FILE)
                .registerItemType(TYPE_RECEIVE_FILE, RECEIVE_FILE)
                .registerItemType(TYPE_SEND_AUDIO, SEND_AUDIO)
                .registerItemType(TYPE_RECEIVE_AUDIO, RECEIVE_AUDIO)
                .registerItemType(TYPE_SEND_LOCATION, SEND_LOCATION)
                .registerItemType(TYPE_RECEIVE_LOCATION, RECEIVE_LOCATION);
    }

    @Override
    protected void convert(BaseViewHolder helper, Message item) {
        // Rows are recycled, so each step sets every view it manages each time instead of relying
        // on what a previous message left behind.
        setContent(helper, item);
        setStatus(helper, item);
        setOnClick(helper, item);
    }

    private void setStatus(BaseViewHolder helper, Message item) {
        MsgBody body = item.getBody();
        // Image bodies run the same status logic in their own branch; bodies of any other class,
        // or a null body, leave the indicators untouched.
        if (body instanceof TextMsgBody || body instanceof AudioMsgBody || body instanceof VideoMsgBody || body instanceof FileMsgBody || body instanceof LocationMsgBody) {
            MsgSendStatus status = item.getSentStatus();
            boolean isUser = item.getSenderId().equals("right");
            // Only the user's own messages show progress or failure; received rows are not
            // changed. A status other than the three checked leaves both views as they were.
            if (isUser) {
                if (status == MsgSendStatus.SENDING) {
                    helper.setVisible(R.id.chat_item_progress, true).setVisible(R.id.chat_item_fail, false);
                } else if (status == MsgSendStatus.FAILED) {
                    helper.setVisible(R.id.chat_item_progress, false).setVisible(R.id.chat_item_fail, true);
                } else if (status == MsgSendStatus.SENT) {
                    helper.setVisible(R.id.chat_item_progress, false).setVisible(R.id.chat_item_fail, false);
                }
            }
        } else if (body instanceof ImageMsgBody) {
            boolean isUser = item.getSenderId().equals("right");
            if (isUser) {
                MsgSendStatus status = item.getSentStatus();
                if (status == MsgSendStatus.SENDING) {
                    helper.setVisible(R.id.chat_item_progress, true).setVisible(R.id.chat_item_fail, false);
                } else if (status == MsgSendStatus.FAILED) {
                    helper.setVisible(R.id.chat_item_progress, false).setVisible(R.id.chat_item_fail, true);
                } else if (status == MsgSendStatus.SENT) {
                    helper.setVisible(R.id.chat_item_progress, false).setVisible(R.id.chat_item_fail, false);
                }
            }
        }
    }

    private void setContent(BaseViewHolder helper, Message item) {
        helper.setVisible(R.id.item_tv_time, true);
        // A sent time of 0 or less is treated as unknown, and the current clock time is shown
        // instead.
        if (item.getSentTime() > 0) {
            DateUtil.getTimestampString(mContext, new Date(item.getSentTime()));
            helper.setText(R.id.item_tv_time, DateUtil.getTimestampString(mContext, new Date(item.getSentTime())));
        } else {
            helper.setText(R.id.item_tv_time, DateUtil.getCurTime(System.currentTimeMillis()));
        }
        boolean isUser = item.getSenderId().equals("right");
        // The sender's name is filled only for received bubbles.
        if (!isUser) {
            helper.setText(R.id.chat_item_user_name, item.SendUserName);
        }
        // The body is cast according to the message type, so the body class must match the type or
        // the cast throws.
        if (item.getMsgType().equals(MsgType.Text)) {
            TextMsgBody textMsgBody = (TextMsgBody) item.getBody();
            helper.setText(R.id.chat_item_content_text, EaseSmileUtils.getSmiledText(mContext, textMsgBody.getMessage()));
        } else if (item.getMsgType().equals(MsgType.FilePic)) {
            ImageMsgBody imageMsgBody = (ImageMsgBody) item.getBody();
            ((ImageView) helper.getView(R.id.bivPic)).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ease_default_image));
            if (imageMsgBody != null) {
                // Source order: thumbnail file if it exists, then the full local file, then the
                // remote URL as a last resort.
                if (!TextUtils.isEmpty(imageMsgBody.getThumbPath()) && new File(imageMsgBody.getThumbPath()).exists()) {
                    GlideUtils.loadChatImage(mContext, imageMsgBody.getThumbPath(), (ImageView) helper.getView(R.id.bivPic));
                } else if (!TextUtils.isEmpty(imageMsgBody.getLocalPath()) && new File(imageMsgBody.getLocalPath()).exists()) {
                    GlideUtils.loadChatImage(mContext, imageMsgBody.getLocalPath(), (ImageView) helper.getView(R.id.bivPic));
                } else {
                    GlideUtils.loadChatImage(mContext, imageMsgBody.getRemoteUrl(), (ImageView) helper.getView(R.id.bivPic));
                }
            } else {
                // Without a body, the message's own LocalPath is used, then its content string as
                // an image source; if both are empty, only the placeholder remains.
                if (!UtilTools.isEmpty(item.LocalPath) && new File(item.LocalPath).exists()) {
                    GlideUtils.loadChatImage(mContext, item.LocalPath, (ImageView) helper.getView(R.id.bivPic));
                } else if (!UtilTools.isEmpty(item.getContent())) {
                    GlideUtils.loadChatImage(mContext, item.getContent(), (ImageView) helper.getView(R.id.bivPic));
                }
            }
        } else if (item.getMsgType().equals(MsgType.FileVideo)) {
            VideoMsgBody videoMsgBody = (VideoMsgBody) item.getBody();
            ((ImageView) helper.getView(R.id.bivPic)).setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ease_default_image));
            // The body's extra value is tried first as a local image path; it is used only when a
            // file exists there, before the local and remote video sources.
            if (!TextUtils.isEmpty(videoMsgBody.getExtra()) && new File(videoMsgBody.getExtra()).exists()) {
                GlideUtils.loadChatImage(mContext, videoMsgBody.getExtra(), (ImageView) helper.getView(R.id.bivPic));
            } else if (!TextUtils.isEmpty(videoMsgBody.getLocalPath()) && new File(videoMsgBody.getLocalPath()).exists()) {
                GlideUtils.loadChatImage(mContext, videoMsgBody.getLocalPath(), (ImageView) helper.getView(R.id.bivPic));
            } else {
                GlideUtils.loadChatImage(mContext, videoMsgBody.getRemoteUrl(), (ImageView) helper.getView(R.id.bivPic));
            }
        } else if (item.getMsgType().equals(MsgType.FileData)) {
            FileMsgBody fileMsgBody = (FileMsgBody) item.getBody();
            helper.setText(R.id.msg_tv_file_name, fileMsgBody.getDisplayName());
            // The size text is filled in but then hidden, so it takes no part in the row as shown.
            helper.setText(R.id.msg_tv_file_size, FileUtils.getDataSize(fileMsgBody.getSize()));
            helper.setVisible(R.id.msg_tv_file_size, false);
            if (isUser) {
                // SENT and SENDING have their own labels, and any other status, including null,
                // shows the failure text.
                if (item.getSentStatus() == MsgSendStatus.SENT) {
                    helper.setText(R.id.rc_msg_canceled, "已发送");
                } else if (item.getSentStatus() == MsgSendStatus.SENDING) {
                    helper.setText(R.id.rc_msg_canceled, "正在发送");
                } else {
                    helper.setText(R.id.rc_msg_canceled, "发送失败");
                }
            } else {
                // A received file counts as downloaded only when its local path is non-empty and
                // the file exists on disk.
                if (!TextUtils.isEmpty(fileMsgBody.getLocalPath()) && new File(fileMsgBody.getLocalPath()).exists()) {
                    helper.setText(R.id.rc_msg_canceled, "已下载");
                } else {
                    helper.setText(R.id.rc_msg_canceled, "未下载");
                }
            }
        } else if (item.getMsgType().equals(MsgType.FileAudio)) {
            AudioMsgBody fileMsgBody = (AudioMsgBody) item.getBody();
            // Duration is shown followed by a double-quote mark, so 5 becomes 5".
            helper.setText(R.id.tvDuration, fileMsgBody.getDuration() + "\"");
        } else if (item.getMsgType().equals(MsgType.Location)) {
            LocationMsgBody locationMsgBody = (LocationMsgBody) item.getBody();
            helper.setText(R.id.tv_location, locationMsgBody.getRealLocation());
        }
    }

    private void setOnClick(BaseViewHolder helper, Message item) {
        MsgBody body = item.getBody();
        // Each registered id is reported through the adapter's child-click callback; which view is
        // registered depends on the body's class, not on the message type.
        if (body instanceof AudioMsgBody) {
            helper.addOnClickListener(R.id.rlAudio);
        } else if (body instanceof ImageMsgBody || body instanceof VideoMsgBody) {
            helper.addOnClickListener(R.id.bivPic);
        } else if (body instanceof FileMsgBody) {
            helper.addOnClickListener(R.id.rc_msg_iv_file_type_image);
            helper.addOnClickListener(R.id.rc_msg_file_info);
        } else if (body instanceof LocationMsgBody) {
            helper.addOnClickListener(R.id.chat_item_layout_content);
        }
        // The user's own messages must have a non-null status here, since equals is called on it;
        // the failure marker is tappable only on failed messages.
        if (item.getSenderId().equals("right") && item.getSentStatus().equals(MsgSendStatus.FAILED)) {
            helper.addOnClickListener(R.id.chat_item_fail);
        }
    }
}

/*
 * Runs one chat screen, for either a one-to-one peer or a group, chosen by the conversation ID and
 * group flag in the launching Intent. Each outgoing message is built by getBaseSendMessage, saved
 * through ChatDAO, appended to the adapter, and then handled by type: text and location go
 * straight to HTTP, while media and files are uploaded first and sent once the upload returns a
 * remote URL. Incoming messages and group changes arrive through the IMessageListener callbacks,
 * and send results come back through SendChatMessageListener. Each result is saved and the
 * matching row, found by uuid, is redrawn. Attachment actions pass a permission check whose
 * outcome is routed by selectFileType, and older history is paged in ten rows at a time by pulling
 * down.
 */
package io.dcloud.uniplugin.chat.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import io.dcloud.uniplugin.base.FileInfo;
import io.dcloud.uniplugin.base.FileUtils;
import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpBaseResponse;
import io.dcloud.uniplugin.base.HttpMsgType;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UriUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.base.database.ContactDAO;
import io.dcloud.uniplugin.base.database.DatabaseHelper;
import io.dcloud.uniplugin.base.http.HttpChatMessage;
import io.dcloud.uniplugin.chat.bean.AddGroupResponse;
import io.dcloud.uniplugin.chat.bean.AudioMsgBody;
import io.dcloud.uniplugin.chat.bean.ChatUploadFileResult;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.bean.FileMsgBody;
import io.dcloud.uniplugin.chat.bean.ImageMsgBody;
import io.dcloud.uniplugin.chat.bean.LocationMsgBody;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgBody;
import io.dcloud.uniplugin.chat.bean.MsgSendStatus;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.bean.TextMsgBody;
import io.dcloud.uniplugin.chat.bean.VideoMsgBody;
import io.dcloud.uniplugin.chat.services.ChatService;
import io.dcloud.uniplugin.chat.services.HttpService;
import io.dcloud.uniplugin.chat.ui.widget.ChatUiHelper;
import io.dcloud.uniplugin.chat.ui.widget.MediaManager;
import io.dcloud.uniplugin.chat.ui.widget.RecordButton;
import io.dcloud.uniplugin.chat.ui.widget.StateButton;
import io.dcloud.uniplugin.chat.websocket.event.ChatGroupManageEvent;
import io.dcloud.uniplugin.chat.websocket.event.IMessageListener;
import io.dcloud.uniplugin.chat.websocket.event.IMessageUpdateListener;
import io.dcloud.uniplugin.chat.websocket.event.LocationMessageEvent;
import io.dcloud.uniplugin.chat.websocket.event.SendChatMessageListener;
import io.dcloud.uniplugin.chat.websocket.event.UpdatePeerStateEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdateUserStateEvent;
import io.dcloud.uniplugin.upload_download.download.DownloadTaskManager;
import io.dcloud.uniplugin.upload_download.download.IDownloadListener;
import io.dcloud.uniplugin.upload_download.upload.UploadFileTask;
import io.dcloud.uniplugin.upload_download.upload.UploadListener;
import io.dcloud.uniplugin.webrtc.CallActivity;
import io.dcloud.uniplugin.webrtc.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Adds itself to IMessageListener.eventListeners in onCreate and removes itself in onDestroy.
 * Through its three interfaces it receives incoming chat and group events, HTTP send results and
 * per-message updates.
 */
public class ChatActivity extends BaseActivity implements IMessageListener, SendChatMessageListener, IMessageUpdateListener {
    /**
     * Intent extra keys. onCreate reads them, and the same keys are written when this screen or
     * the settings screen is launched.
     */
    public static final String PARAM_ConversationID = "ConversationID";
    public static final String PARAM_IsGroup = "IsGroup";
    public static final String PARAM_ConversationName = "ConversationName";
    /**
     * Side markers stored in senderId and targetId. Every message built here gets senderId
     * "right", and the item-click handler compares senderId with it to choose the right-hand or
     * left-hand voice animation.
     */
    public static final String mTargetId = "left";
    public static final String mSenderId = "right";
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     * REQUEST_PERMISSION_FILE is the code of the permission request that
     * onRequestPermissionsResult handles.
     */
    public static final int REQUEST_CODE_Gallery_ALL = 1000;//系统相册
    public static final int REQUEST_CODE_Camera_IMAGE = 1001;//系统相机获取图片
    public static final int REQUEST_CODE_Camera_VEDIO = 1112;//系统相机获取视频
    public static final int REQUEST_CODE_FILE = 2222;//文件选择
    public static final int REQUEST_CODE_LOCATION = 3333;
    public static final int BAIDU_READ_PHONE_STATE = 5555;//设备信息
    public static final int REQUEST_PERMISSION_FILE = 4444;
    private static final String TAG = "ChatActivity";
    private RelativeLayout rlPhoto, rlPic, rlVideo, rlLocation, rlFile, rlVoiceCall, rlVideoCall, rlLog;
    private RecyclerView mRvChat;
    private LinearLayout mLlContent, mLlAdd, mLlEmotion;
    private View mRootView;
    private EditText mEtContent;
    private RelativeLayout mRlBottomLayout;//底部布局

    private ImageView mIvAdd;//位于底部布局的“+”按钮
    private ImageView mIvEmo;//位于底部布局的笑脸按钮
    private ImageView mIvAudio;//位于底部布局的语音按钮
    private StateButton mBtnSend;//位于底部布局的发送按钮
    private RecordButton mBtnAudio;//底部布局的录音按钮
    private SmartRefreshLayout mRefreshLayout;
    private RefreshHelper mRefreshHelper;
    private ChatAdapter mAdapter;
    /**
     * Set when a voice message starts playing and cleared when playback completes or the user taps
     * again. While it is non-null, the next voice tap stops playback instead of starting a new
     * one.
     */
    private ImageView ivAudio;// 当前正在播放的语音消息图标

    private int page = 1;
    private String conversationId;
    private boolean isGroup;
    private String conversationName;
    /**
     * Remembers which attachment action asked for permissions, so the same action can carry on
     * once the grant arrives in onRequestPermissionsResult.
     */
    private SelectFileType selectFileType = SelectFileType.All;
    private ChatDAO mChatDAO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before any view setup. initData, called from onResume, relies on
        // conversationId and isGroup already being set.
        conversationId = getIntent().getStringExtra(PARAM_ConversationID);
        isGroup = getIntent().getBooleanExtra(PARAM_IsGroup, false);
        conversationName = getIntent().getStringExtra(PARAM_ConversationName);
        mChatDAO = new ChatDAO(this);
        initUI();
        initContent();
        // IMessageListener.eventListeners is an interface field and therefore static. Without the
        // matching remove in onDestroy, it would keep a reference to this activity after the
        // activity finishes.
        IMessageListener.eventListeners.add(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // readGroupAction runs on both resume and pause. The list is then rebuilt from the
        // database on every resume, so it matches the stored messages each time the screen comes
        // back to the foreground.
        mChatDAO.readGroupAction(conversationId, isGroup);
        initData();
        showTitleBar(true);
        setCenterText(conversationName);
        showBackImg(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The settings screen gets the same conversation ID and group flag under the same extra
        // keys.
        setRightIcon(R.drawable.group_settings_normal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ChatSettingActivity.class);
                intent.putExtra(PARAM_ConversationID, conversationId);
                intent.putExtra(PARAM_IsGroup, isGroup);
                startActivity(intent);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    public void onPause() {
        super.onPause();
        mChatDAO.readGroupAction(conversationId, isGroup);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMessageListener.eventListeners.remove(this);
    }

    @Override
    public void onEventBus(Event event) {
        super.onEventBus(event);
        String action = event.getAction();
        Intent intent = (Intent) event.getData();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            String json = bundle.getString("broadcast_msg");
            if (!UtilTools.isEmpty(json)) {
                HttpBaseResponse response = GsonUtil.jsonToBean(json, HttpBaseResponse.class);
                // On a rename, the title is read back from the local group record rather than from
                // the response. It is only changed when that stored name is non-empty.
                if (action.equals("action_type_update_group_name") && response.isSucceed()) {
                    ChatDAO chatDAO = new ChatDAO(this);
                    String grpName = chatDAO.getGroupInfo(conversationId).getGrpName();
                    if (!UtilTools.isEmpty(grpName)) {
                        setCenterText(grpName);
                    }
                }
                // 群主解散群组
                if (action.equals("action_type_delete_group") && response.isSucceed()) {
                    finish();
                }
                // 群成员，群主退出群组，群主删除群成员
                if (action.equals("action_type_delete_group_member")) {
                    // The ID of the group being left comes from SessionManager under
                    // DeleteAndQuitGroupID. Only the chat whose conversationId equals that ID
                    // closes.
                    String deleteGroupId = SessionManager.getInstance().getString("DeleteAndQuitGroupID");
                    if (!UtilTools.isEmpty(deleteGroupId) && deleteGroupId.equals(conversationId) && response.isSucceed()) {
                        finish();
                    }
                }

                if (action.equals("action_type_add_group")) {
                    // A successful add opens a new ChatActivity for the added group, takes its
                    // name from the local database, and then closes this screen.
                    final AddGroupResponse addGroupResponse = GsonUtil.jsonToBean(json, AddGroupResponse.class);
                    if (response.isSucceed()) {
                        String groupID = addGroupResponse.getGroupID();
                        ChatDAO dbDAO = new ChatDAO(this);
                        String groupName = dbDAO.getGroupInfo(groupID).getGrpName();
                        Intent intentNew = new Intent(this, ChatActivity.class);
                        intentNew.putExtra(ChatActivity.PARAM_ConversationID, groupID);
                        intentNew.putExtra(ChatActivity.PARAM_IsGroup, true);
                        intentNew.putExtra(ChatActivity.PARAM_ConversationName, groupName);
                        startActivity(intentNew);
                        finish();
                    }
                }
            }
        }
        if (Objects.equals(action, "ClearCache")) {
            initData();
        }
    }

    /**
     * Copies MyDB.db into Logs/DB under the app storage directory, zips the whole Logs folder into
     * Zip/Log.zip, and sends the archive as an ordinary file message. If ZipFolder returns false
     * or the archive is not on disk, nothing is sent.
     */
    private void sendRecordFile() {

        String mDBPath = DatabaseHelper.getDatabasePath(this);
        String path = mDBPath + "MyDB.db";
        File dbFile = new File(path);
        if (dbFile.exists()) {
            FileUtils.copyFile(dbFile, FileUtils.getStorageDirectory(this) + File.separator + "Logs/DB");
        }

        String logFileDirectory = FileUtils.getStorageDirectory(this) + File.separator + "Logs";
        String zipFileDirectory = FileUtils.getStorageDirectory(this) + File.separator + "Zip";
        File zipFileDirectoryFile = new File(zipFileDirectory);
        if (zipFileDirectoryFile.exists() && zipFileDirectoryFile.isDirectory()) {
            File[] files = zipFileDirectoryFile.listFiles();
            if (files != null && files.length > 0) {
                zipFileDirectoryFile.delete();
                zipFileDirectoryFile.mkdirs();
            }
        }
        if (FileUtils.ZipFolder(logFileDirectory, zipFileDirectory, "Log.zip")) {
            String sourece = FileUtils.getStorageDirectory(this) + File.separator + "Zip/Log.zip";
            if (!TextUtils.isEmpty(sourece) && new File(sourece).exists()) {
                sendFileMessage(sourece);
            }
        }
    }

    /**
     * Only finds views and creates the RefreshHelper. initContent and initChatUi attach listeners
     * to these fields, so initUI must run before them.
     */
    private void initUI() {
        // mRootView and mLlContent refer to the same content layout.
        mRootView = mLlContent = (LinearLayout) findViewById(R.id.llContent);
        mRvChat = (RecyclerView) findViewById(R.id.rv_chat_list);
        mEtContent = (EditText) findViewById(R.id.et_content);
        mRlBottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        mIvAdd = (ImageView) findViewById(R.id.ivAdd);
        mIvEmo = (ImageView) findViewById(R.id.ivEmo);
        mBtnSend = (StateButton) findViewById(R.id.btn_send);
        mIvAudio = (ImageView) findViewById(R.id.ivAudio);
        mBtnAudio = (RecordButton) findViewById(R.id.btnAudio);
        mLlEmotion = (LinearLayout) findViewById(R.id.rlEmotion);
        mLlAdd = (LinearLayout) findViewById(R.id.llAdd);
        mRefreshLayout = findViewById(R.id.swipe_chat);
        mRefreshHelper = new RefreshHelper(mRefreshLayout);
        rlPhoto = findViewById(R.id.rlPhoto);
        rlPic = findViewById(R.id.rlPic);
        rlVideo = findViewById(R.id.rlVideo);
        rlLocation = findViewById(R.id.rlLocation);
        rlFile = findViewById(R.id.rlFile);
        rlVoiceCall = findViewById(R.id.rlVoiceCall);
        rlVideoCall = findViewById(R.id.rlVideoCall);
        rlLog = findViewById(R.id.rlLog);
    }

    protected void initContent() {
        // The adapter starts with an empty list. initData fills it on each onResume.
        mAdapter = new ChatAdapter(this, new ArrayList<Message>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRvChat.setLayoutManager(layoutManager);
        mRvChat.setAdapter(mAdapter);
        initChatUi();
        // Dispatches on the ID of the tapped child view. The failure mark resends the message, a
        // picture either previews an image or opens the video, and a file card opens the file. The
        // content area is ignored, and any other child is treated as a voice bubble.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, final View view, int position) {
                final Message message = mAdapter.getItem(position);
                if (message == null) return;

                if (view.getId() == R.id.chat_item_fail) {
                    resendMessage(message);
                } else if (view.getId() == R.id.bivPic) {
                    MsgBody body = message.getBody();
                    if (body instanceof ImageMsgBody) {
                        Intent intent = new Intent(ChatActivity.this, ImagePreviewActivity.class);
                        ImageMsgBody imageMsgBody = (ImageMsgBody) body;
                        // The preview screen receives both the remote URL and the local path of
                        // the image.
                        intent.putExtra("RemoteUrl", imageMsgBody.getRemoteUrl());
                        intent.putExtra("LocalPath", imageMsgBody.getLocalPath());
                        startActivity(intent);
                    } else if (body instanceof VideoMsgBody) {
                        VideoMsgBody videoMsgBody = (VideoMsgBody) body;
                        String localPath = videoMsgBody.getLocalPath();
                        File fileMessage = new File(localPath);
                        // The video opens only when it is already on disk. Otherwise a download
                        // starts and the user is asked to tap again, because nothing opens the
                        // file when the download ends.
                        if (fileMessage.exists()) {
                            FileUtils.openFile(fileMessage, ChatActivity.this);
                        } else {
                            Toast.makeText(ChatActivity.this, "正在下载文件，请稍后点击",
                                    Toast.LENGTH_SHORT).show();
                            downloadFileMessage(message);
                        }
                    }
                } else if (view.getId() == R.id.rc_msg_iv_file_type_image || view.getId() == R.id.rc_msg_file_info) {
                    // File cards follow the same rule: open from disk if present, otherwise
                    // download. The download stores the local path so that a later tap finds the
                    // file.
                    FileMsgBody msgBody = (FileMsgBody) message.getBody();
                    String localPath = msgBody.getLocalPath();
                    File fileMessage = new File(localPath);
                    if (fileMessage.exists()) {
                        FileUtils.openFile(fileMessage, ChatActivity.this);
                    } else {
                        Toast.makeText(ChatActivity.this, "正在下载文件，请稍后点击",
                                Toast.LENGTH_SHORT).show();
                        downloadFileMessage(message);
                    }
                } else if (view.getId() == R.id.chat_item_layout_content) {
                    return;
                } else {
                    final boolean isSend = message.getSenderId().equals(mSenderId);
                    // A voice tap while something is playing only stops playback. The icon held in
                    // ivAudio is reset to a still frame, ivAudio is cleared and MediaManager is
                    // reset, even when a different bubble was tapped.
                    if (ivAudio != null) {
                        if (isSend) {
                            ivAudio.setBackgroundResource(R.drawable.audio_animation_list_right_3);
                        } else {
                            ivAudio.setBackgroundResource(R.drawable.audio_animation_list_left_3);
                        }
                        ivAudio = null;
                        MediaManager.reset();
                        return;
                    }
                    // To start playback, the tapped bubble's ivAudio gets the animation list for
                    // its side, and the animation starts. MediaManager.reset is called before the
                    // new sound is played.
                    ivAudio = view.findViewById(R.id.ivAudio);
                    MediaManager.reset();
                    if (isSend) {
                        ivAudio.setBackgroundResource(R.drawable.audio_animation_right_list);
                    } else {
                        ivAudio.setBackgroundResource(R.drawable.audio_animation_left_list);
                    }
                    AnimationDrawable animation = (AnimationDrawable) ivAudio.getBackground();
                    animation.start();
                    // The audio path comes from the AudioMsgBody at the tapped position. On
                    // completion the icon goes back to its still frame and ivAudio is cleared, so
                    // the next tap starts playback again.
                    MediaManager.playSound(ChatActivity.this, ((AudioMsgBody) mAdapter.getData().get(position).getBody()).getLocalPath(),
                            new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if (isSend) {
                                        ivAudio.setBackgroundResource(R.drawable.audio_animation_list_right_3);
                                    } else {
                                        ivAudio.setBackgroundResource(R.drawable.audio_animation_list_left_3);
                                    }
                                    ivAudio = null;
                                    MediaManager.release();
                                }
                            });
                }
            }
        });
        // The button only forwards when the trimmed text is non-empty. The text that is sent keeps
        // its spaces, so "  hi " is sent as "  hi ".
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEtContent.getText().toString().trim().length() > 0) {
                    onViewClicked(v);
                }
            }
        });
        // Every attachment and call cell goes through onViewClicked, which chooses the action from
        // the view ID.
        rlPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        rlPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        rlVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        rlLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        rlFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        rlVoiceCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        rlVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        rlLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
    }

    private void downloadFileMessage(final Message message) {
        final String remoteUrl = ((FileMsgBody) message.getBody()).getRemoteUrl();
        // The FileInfo built from the remote URL supplies the local file that the download target
        // path is taken from when the download succeeds.
        final FileInfo fileInfo = FileInfo.getFileInfoFromUri(remoteUrl);

        IDownloadListener totalProgressListener = new IDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // The update is posted with runOnUiThread. The local path is set on both the
                // message and its body, then the row is saved and redrawn. Progress and error
                // callbacks do nothing, so a failed download shows no message, and the next tap
                // starts another download.
                runOnUiThread(() -> {
                    message.LocalPath = fileInfo.getLocalFile();
                    ((FileMsgBody) message.getBody()).setLocalPath(fileInfo.getLocalFile());
                    updateLocalMessage(message);
                    updateMsg(message);
                });
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(String errorInfo) {
            }
        };
        DownloadTaskManager.getInstance().addTask(remoteUrl, "download", totalProgressListener);
    }

    /**
     * Clears the adapter and reloads up to 10 rows from ChatDAO, passing 0L as the time argument.
     * One-to-one chats put the peer ID in the second argument and groups put the group ID in the
     * first. If the DAO throws, the list stays empty.
     */
    private void initData() {
        if (mAdapter != null) {
            mAdapter.setNewData(null);
        }
        List<Message> messages = new ArrayList<>();
        try {
            if (!isGroup) {
                messages = mChatDAO.getP2pOrGroupMessages(null, conversationId, 10, 0L);
            } else {
                messages = mChatDAO.getP2pOrGroupMessages(conversationId, null, 10, 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.addData(messages);
        // Scrolls to the last row after loading.
        mRvChat.scrollToPosition(mAdapter.getData().size() - 1);
    }

    /**
     * Pages older history using the top row's sent time as the cursor and inserts the result above
     * it. Example: if row 0 was sent at time T, the DAO is asked for 10 messages given T, and
     * whatever it returns is placed at index 0, pushing the existing rows down.
     */
    private void loadData() {
        Message message = mAdapter.getItem(0);
        if (message != null) {
            List<Message> messages = new ArrayList<>();
            try {
                if (!isGroup) {
                    messages = mChatDAO.getP2pOrGroupMessages(null, conversationId,
                            10, message.getSentTime());
                } else {
                    messages = mChatDAO.getP2pOrGroupMessages(conversationId, null,
                            10, message.getSentTime());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAdapter.addData(0, messages);
        }
        // Runs on every path, including an empty list where nothing is queried, so the pull-down
        // gesture is always completed.
        mRefreshHelper.completeRefreshLoad();
    }

    private void initChatUi() {
        // ChatUiHelper takes over the input area: the send button, the edit text, the emoji and
        // "+" panels, and the record button with its toggle icon.
        final ChatUiHelper mUiHelper = ChatUiHelper.with(this);
        mUiHelper.bindContentLayout(mLlContent)
                .bindttToSendButton(mBtnSend)
                .bindEditText(mEtContent)
                .bindBottomLayout(mRlBottomLayout)
                .bindEmojiLayout(mLlEmotion)
                .bindAddLayout(mLlAdd)
                .bindToAddButton(mIvAdd)
                .bindToEmojiButton(mIvEmo)
                .bindAudioBtn(mBtnAudio)
                .bindAudioIv(mIvAudio)
                .bindEmojiData();
        mRvChat.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list's bottom edge moves up (bottom < oldBottom), the list has become
                // shorter, for example when the keyboard or a bottom panel opens. The scroll is
                // posted so it runs after the new layout and keeps the last row in view.
                if (bottom < oldBottom) {
                    mRvChat.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter.getItemCount() > 0) {
                                mRvChat.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                            }
                        }
                    });
                }
            }
        });
        mRvChat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list closes the bottom panel and the keyboard and resets the
                // emoji icon. Returning false lets the RecyclerView still handle the touch for
                // scrolling.
                mUiHelper.hideBottomLayout(false);
                mUiHelper.hideSoftInput();
                mEtContent.clearFocus();
                mIvEmo.setImageResource(R.drawable.ic_emoji);
                return false;
            }
        });
        mBtnAudio.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
            @Override
            public void onFinishedRecord(String audioPath, int time) {
                File file = new File(audioPath);
                // A recording is sent only if its file exists, along with the duration reported by
                // the record button.
                if (file.exists()) {
                    sendAudioMessage(audioPath, time);
                }
            }
        });
        // Pull-down calls loadData to fetch older rows. Load-more is turned off, and its callback
        // is empty.
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(false);
        mRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadData();
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
            }
        });
    }

    /**
     * Joins contact IDs with commas and no trailing separator. For example, members a, b and c
     * give "a,b,c". A null or empty list gives "".
     */
    private String getMemberIDListStr(List<Contact> membersList) {
        String memberIDListStr = "";
        if (membersList != null && membersList.size() > 0) {
            for (int i = 0; i < membersList.size(); i++) {
                Contact contact = membersList.get(i);
                if (i == 0) {
                    memberIDListStr = memberIDListStr + contact.get_id();
                } else {
                    memberIDListStr = memberIDListStr + "," + contact.get_id();
                }
            }
        }
        return memberIDListStr;
    }

    /**
     * 单聊/群聊 voice call
     */
    private void startVoiceCall() {
        // Group calls ask the server for a meeting URL with all group members. One-to-one calls
        // look the peer up by ID first, then by phone number, before opening CallActivity; a peer
        // found by neither is called by the conversation's ID.
        if (isGroup) {
            ChatDAO dbDAO = new ChatDAO(this);
            List<Contact> membersList = dbDAO.getGroupUsers(conversationId);
            ChatService.getInstance().setIsSendGroupConference(true);
            // The request parameters list every group member. For example, members a and b give
            // "&CallType=Audio&Members=a,b".
            String params = "&CallType=Audio&Members=" + getMemberIDListStr(membersList);
            HttpService.instance().sendHttpMsgToAss(HttpMsgType.GetStartMeetingUrl, params);
        } else {
            ContactDAO contactDAO = new ContactDAO(this);
            Contact contact = contactDAO.getContactInfo(conversationId);
            if (contact == null || UtilTools.isEmpty(contact.get_id())) {
                // A second ContactDAO is created for the phone-number lookup, which runs when the
                // ID lookup found no contact or one with an empty ID.
                contactDAO = new ContactDAO(this);
                contact = contactDAO.getContactInfoFromPhoneNumber(conversationId);
            }
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("CallType", "OutGoing");
            intent.putExtra("VideoEnable", false);
            // PeerNumber is the found contact's getLeftPeer value. If neither lookup found a
            // contact, the raw conversationId is used.
            intent.putExtra("PeerNumber", contact != null ? contact.getLeftPeer() : conversationId);
            startActivity(intent);
        }
    }

    /**
     * 单聊/群聊 video call
     */
    private void startVideoCall() {
        // Same flow as startVoiceCall, except the meeting request uses CallType=Video and the
        // one-to-one call has VideoEnable set to true. A change to one of the two methods usually
        // has to be made in the other as well.
        if (isGroup) {
            ChatDAO dbDAO = new ChatDAO(this);
            List<Contact> membersList = dbDAO.getGroupUsers(conversationId);
            ChatService.getInstance().setIsSendGroupConference(true);
            String params = "&CallType=Video&Members=" + getMemberIDListStr(membersList);
            HttpService.instance().sendHttpMsgToAss(HttpMsgType.GetStartMeetingUrl, params);
        } else {
            ContactDAO contactDAO = new ContactDAO(this);
            Contact contact = contactDAO.getContactInfo(conversationId);
            if (contact == null || UtilTools.isEmpty(contact.get_id())) {
                contactDAO = new ContactDAO(this);
                contact = contactDAO.getContactInfoFromPhoneNumber(conversationId);
            }
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("CallType", "OutGoing");
            intent.putExtra("VideoEnable", true);
            intent.putExtra("PeerNumber", contact != null ? contact.getLeftPeer() : conversationId);
            startActivity(intent);
        }
    }

    /**
     * Attachment actions store selectFileType before asking for permissions, because
     * onRequestPermissionsResult reads it later to decide what to open.
     */
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.btn_send) {
            sendTextMsg(mEtContent.getText().toString());
            // The input is cleared only after the text has been read and sent.
            mEtContent.setText("");
        } else if (id == R.id.rlPhoto) {
            selectFileType = SelectFileType.All;
            requestFileAccessPermissions();
        } else if (id == R.id.rlPic) {
            selectFileType = SelectFileType.Camera_IMAGE;
            requestFileAccessPermissions();
        } else if (id == R.id.rlVideo) {
            selectFileType = SelectFileType.Camera_VIDEO;
            requestFileAccessPermissions();
        } else if (id == R.id.rlFile) {
            selectFileType = SelectFileType.FILE;
            requestFileAccessPermissions();
        } else if (id == R.id.rlVoiceCall) {
            startVoiceCall();
        } else if (id == R.id.rlVideoCall) {
            startVideoCall();
        } else if (id == R.id.rlLog) {
            selectFileType = SelectFileType.Log;
            requestFileAccessPermissions();
        }
    }

    /**
     * Output files for the camera. They are set just before the camera is launched and read back
     * in onActivityResult.
     */
    private String currentPhotoPath;
    private String currentVideoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera sends nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_Gallery_ALL:
                // The MIME type reported by the ContentResolver decides between image and video.
                // Other types, and URIs whose path cannot be resolved to an existing file, are
                // dropped without a message.
                if (data != null && data.getData() != null) {
                    Uri selectedFileUri = data.getData();
                    if (selectedFileUri != null) {
                        String mimeType = getContentResolver().getType(selectedFileUri);
                        if (mimeType != null) {
                            // 如果是图片类型
                            if (mimeType.startsWith("image/")) {
                                String path = UriUtil.getPath(this, selectedFileUri);
                                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                    sendImageMessage(path);
                                }
                                // 如果是视频类型
                            } else if (mimeType.startsWith("video/")) {
                                String path = UriUtil.getPath(this, selectedFileUri);
                                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                                    sendVideoMessage(path);
                                }
                            }
                        }
                    }
                }
                break;
            case REQUEST_CODE_Camera_IMAGE:
                // The camera writes to the file given through EXTRA_OUTPUT, so the stored path is
                // used instead of the returned Intent.
                sendImageMessage(currentPhotoPath);
                break;
            case REQUEST_CODE_Camera_VEDIO:
                sendVideoMessage(currentVideoPath);
                break;

            case REQUEST_CODE_FILE:
                if (data != null) {
                    Uri selectedFileUri = data.getData();
                    if (selectedFileUri != null) {
                        String path = UriUtil.getPath(this, selectedFileUri);
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            sendFileMessage(path);
                        }
                    }
                }
                break;
            case REQUEST_CODE_LOCATION:
                if (data != null) {
                    // Missing coordinates default to 0. The address is built as name + "H" + lat +
                    // "H" + lng; for example, "Park" at 31.2, 121.5 becomes "ParkH31.2H121.5",
                    // which sendLocationMsg splits apart again.
                    double latitude = data.getDoubleExtra("latitude", 0);
                    double longitude = data.getDoubleExtra("longitude", 0);
                    String address = data.getStringExtra("address") + "H" + latitude + "H" + longitude;
                    if (!UtilTools.isEmpty(address)) {
                        sendLocationMsg(address, latitude, longitude);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the system document picker for any openable file type. The result arrives as
     * REQUEST_CODE_FILE.
     */
    private void selectFileAction() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_CODE_FILE);
    }

    private void openMediaPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*");
        String[] mimeTypes = {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, REQUEST_CODE_Gallery_ALL);
    }

    private void requestFileAccessPermissions() {
        // Android 13 (API级别33) 及以上使用细分的媒体读取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.CAMERA
            };
        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        }
        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION_FILE);
        } else {
            if (selectFileType == SelectFileType.FILE) {
                selectFileAction();
            } else if (selectFileType == SelectFileType.Log) {
                sendRecordFile();
            } else if (selectFileType == SelectFileType.Camera_IMAGE) {
                openCameraPicture();
            } else if (selectFileType == SelectFileType.Camera_VIDEO) {
                openCameraVideo();
            } else if (selectFileType == SelectFileType.All) {
                openMediaPicker();
            }
        }
    }

    /**
     * Static, and null until requestFileAccessPermissions assigns it. hasPermissions iterates over
     * it, so it must only be called after that assignment.
     */
    private static String[] PERMISSIONS;

    private boolean hasPermissions() {
        // Returns false at the first permission that is not granted, and true only when every
        // entry is granted.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openCameraPicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, nothing happens and no message is shown. If the
        // file cannot be created, a toast is shown and the camera is not launched.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = FileUtils.createMediaFile(this, ".jpg");
            } catch (IOException ex) {
                Toast.makeText(ChatActivity.this, "无法创建图片文件", Toast.LENGTH_SHORT).show();
            }

            if (photoFile != null) {
                currentPhotoPath = photoFile.getAbsolutePath();

                // The authority "<package>.fileProvider" must match the FileProvider declared in
                // the manifest, or getUriForFile throws.
                Uri photoUri = FileProvider.getUriForFile(this,
                        String.format("%s.fileProvider", getPackageName()),
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, REQUEST_CODE_Camera_IMAGE);
            }
        }
    }

    private void openCameraVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Same steps as openCameraPicture, but for an .mp4 file, and the result arrives as
        // REQUEST_CODE_Camera_VEDIO.
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = FileUtils.createMediaFile(this, ".mp4");
            } catch (IOException ex) {
                Toast.makeText(ChatActivity.this, "无法创建视频文件", Toast.LENGTH_SHORT).show();
            }

            if (videoFile != null) {
                currentVideoPath = videoFile.getAbsolutePath();

                Uri videoUri = FileProvider.getUriForFile(this,
                        String.format("%s.fileProvider", getPackageName()),
                        videoFile);

                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                startActivityForResult(takeVideoIntent, REQUEST_CODE_Camera_VEDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the file and camera permission request is handled here. If any result is denied, a
        // toast is shown and the pending action is dropped.
        if (requestCode == REQUEST_PERMISSION_FILE) {
            boolean allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                if (selectFileType == SelectFileType.FILE) {
                    selectFileAction();
                } else if (selectFileType == SelectFileType.Log) {
                    sendRecordFile();
                } else if (selectFileType == SelectFileType.Camera_IMAGE) {
                    openCameraPicture();
                } else if (selectFileType == SelectFileType.Camera_VIDEO) {
                    openCameraVideo();
                } else if (selectFileType == SelectFileType.All) {
                    openMediaPicker();
                }
            } else {
                Toast.makeText(this, "文件/相机权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendTextMsg(String message) {
        // Build the message, save it to get its msgId, show it, then send it. The row is visible
        // with SENDING status before the network result returns.
        Message tempMessage = getBaseSendMessage(MsgType.Text);
        TextMsgBody body = new TextMsgBody();
        body.setMessage(message);
        tempMessage.setBody(body);
        tempMessage.Content = message;
        saveMessage(tempMessage);
        mAdapter.addData(tempMessage);
        mRvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        sendHttpChatMessage(tempMessage);
    }

    private void sendLocationMsg(String message, double x, double y) {
        Message tempMessage = getBaseSendMessage(MsgType.Location);
        LocationMsgBody body = new LocationMsgBody();
        body.setMessage(message);
        // The place name is what comes before "HlatHlng"; it may itself contain "H".
        Matcher parts = LocationMsgBody.PLACE_LAT_LNG.matcher(message);
        if (parts.lookingAt()) {
            body.setRealLocation(parts.group(1));
        }
        // x is the latitude and y the longitude, in the order onActivityResult passes them.
        body.setLat(x);
        body.setLng(y);
        tempMessage.setBody(body);
        tempMessage.Content = message;
        saveMessage(tempMessage);
        mAdapter.addData(tempMessage);
        mRvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        sendHttpChatMessage(tempMessage);
    }

    private void sendImageMessage(String path) {
        Message tempMessage = getBaseSendMessage(MsgType.FilePic);
        ImageMsgBody body = new ImageMsgBody();
        body.setLocalPath(path);
        tempMessage.setBody(body);
        // For images the original file serves as both LocalPath and Thumbnail. The message is
        // uploaded before the chat message is sent.
        tempMessage.LocalPath = path;
        tempMessage.Thumbnail = path;
        saveMessage(tempMessage);
        mAdapter.addData(tempMessage);
        mRvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        uploadFileMessage(tempMessage);
    }

    /**
     * The first frame is saved as a PNG snapshot next to the video, and that path goes into both
     * Extra and Thumbnail. PNG is lossless, so the quality value 90 has no effect. If the frame
     * cannot be read, bmp is null, the catch logs it, and the message is still sent with a
     * snapshot path that may not exist; a video the retriever cannot open is sent the same way.
     */
    private void sendVideoMessage(String path) {
        Message tempMessage = getBaseSendMessage(MsgType.FileVideo);
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        Bitmap bmp = null;
        try {
            media.setDataSource(path);
            bmp = media.getFrameAtTime();
            media.release();
        } catch (Exception e) {
            Log.d(TAG, "视频读取失败：" + e.toString());
        }

        String snapshotPath = FileUtils.getSnapshotPath(path, this);
        File file = new File(snapshotPath);
        try {
            if (file.exists()) file.delete();
            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            }
        } catch (Exception e) {
            Log.d(TAG, "视频缩略图路径获取失败：" + e.toString());
            e.printStackTrace();
        }
        VideoMsgBody body = new VideoMsgBody();
        // The video's duration comes from FileUtils, not from the retriever used for the frame.
        body.setDuration(FileUtils.getLocalMediaDuration(path));
        body.setLocalPath(path);
        body.setExtra(snapshotPath);
        tempMessage.LocalPath = path;
        tempMessage.Thumbnail = snapshotPath;
        tempMessage.setBody(body);
        saveMessage(tempMessage);
        mAdapter.addData(tempMessage);
        mRvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        uploadFileMessage(tempMessage);
    }

    private void sendFileMessage(String path) {
        Message tempMessage = getBaseSendMessage(MsgType.FileData);
        FileMsgBody body = new FileMsgBody();
        body.setLocalPath(path);
        // The display name and size both come from the local path at the moment of sending.
        body.setDisplayName(FileUtils.getFileName(path));
        body.setSize(FileUtils.getFileLength(path));
        tempMessage.setBody(body);
        tempMessage.LocalPath = path;
        saveMessage(tempMessage);
        mAdapter.addData(tempMessage);
        mRvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        uploadFileMessage(tempMessage);
    }

    private void sendAudioMessage(String path, int duration) {
        Message tempMessage = getBaseSendMessage(MsgType.FileAudio);
        AudioMsgBody body = new AudioMsgBody();
        body.setLocalPath(path);
        // The recorder's duration goes into both the body and MediaLength.
        body.setDuration(duration);
        tempMessage.setBody(body);
        tempMessage.LocalPath = path;
        tempMessage.MediaLength = duration;
        saveMessage(tempMessage);
        mAdapter.addData(tempMessage);
        mRvChat.scrollToPosition(mAdapter.getItemCount() - 1);
        uploadFileMessage(tempMessage);
    }

    /**
     * Fills the fields shared by every outgoing message. The random uuid is the key updateMsg uses
     * to find the row, and the status starts as SENDING until a send or upload result changes it.
     * GroupID is set only for group chats.
     */
    private Message getBaseSendMessage(MsgType msgType) {
        Message tempMessage = new Message();
        tempMessage.setUuid("" + UUID.randomUUID());
        tempMessage.setSenderId(mSenderId);
        tempMessage.setTargetId(mTargetId);
        tempMessage.SendUserID = SettingUtil.getInstance(this).getLoginUserID();
        tempMessage.ReceiverID = conversationId;
        tempMessage.SendUserName = SettingUtil.getInstance(this).getAccount();
        tempMessage.SubEvent = isGroup ? "chat.group.message" : "chat.p2p.message";
        tempMessage.SocketMessageType = "ChatMessage";
        tempMessage.Command = "DisplayMessage";
        tempMessage.IsGroup = isGroup;
        if (isGroup) tempMessage.GroupID = conversationId;
        tempMessage.Unread = false;
        tempMessage.setSentTime(System.currentTimeMillis());
        tempMessage.setSentStatus(MsgSendStatus.SENDING);//消息状态
        tempMessage.setMsgType(msgType);
        return tempMessage;
    }

    private void updateMsg(final Message mMessgae) {
        // Posted to the main looper after a 10 ms delay, so callers on any thread can use it. It
        // scans all rows, keeps the index of the last row with the same uuid, and notifies only
        // that row.
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    public void run() {
                        int i = 0;
                        for (int j = 0; j < mAdapter.getData().size(); j++) {
                            Message message = mAdapter.getData().get(j);
                            if (mMessgae.getUuid().equals(message.getUuid())) {
                                i = j;
                            }
                        }
                        mAdapter.notifyItemChanged(i);
                    }
                }, 10);
    }

    private void resendMessage(Message tempMessage) {
        // The status is set back to SENDING, saved and redrawn before the new attempt. Text and
        // location are sent directly, file types go through uploadFileMessage, and any other type
        // gets only the status change.
        tempMessage.setSentStatus(MsgSendStatus.SENDING);
        updateLocalMessage(tempMessage);
        updateMsg(tempMessage);
        switch (tempMessage.getMsgType()) {
            case Text:
            case Location:
                sendHttpChatMessage(tempMessage);
                break;
            case FilePic:
            case FileVideo:
            case FileAudio:
            case FileData:
                uploadFileMessage(tempMessage);
                break;
        }
    }

    private void saveMessage(Message tempMessage) {
        // The row ID returned by the DAO is stored as the message's msgId.
        long messageID = mChatDAO.saveMessage(tempMessage);
        tempMessage.setMsgId(String.valueOf(messageID));
    }

    private void updateLocalMessage(Message tempMessage) {
        mChatDAO.updateMessage(tempMessage);
    }

    private void uploadFileMessage(Message tempMessage) {
        // Without a network the message is marked FAILED and its row redrawn. If the body already
        // has a remote URL, for example when an upload succeeded but the send failed, the upload
        // is skipped and only the chat message is sent.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
            tempMessage.setSentStatus(MsgSendStatus.FAILED);
            updateMsg(tempMessage);
            return;
        }
        FileMsgBody fileMsgBody = (FileMsgBody) tempMessage.getBody();
        if (UtilTools.isEmpty(fileMsgBody.getRemoteUrl())) {
            List<String> filePathList = new ArrayList<>();
            filePathList.add(fileMsgBody.getLocalPath());
            // A single-file upload whose listener carries the message, so that a successful upload
            // leads to the chat message being sent.
            UploadFileTask uploadFileTask = new UploadFileTask(null, null, filePathList,
                    HttpMsgType.UploadFile, new ChatFileUploadListener(tempMessage));
            uploadFileTask.execute();
        } else {
            sendHttpChatMessage(tempMessage);
        }
    }

    @Override
    public void messageUpdated(Message message, String action) {
        // Messages from the logged-in user are skipped here, because outgoing messages are already
        // added to the list when they are sent.
        if (UtilTools.isEmpty(message.SendUserID)) return;
        if (message.SendUserID.equals(SettingUtil.getInstance(this).getLoginUserID())) return;
        // A message is shown only if it belongs to this conversation: either a group message whose
        // GroupID equals conversationId, or a one-to-one message whose sender is the peer of this
        // chat.
        if (message.IsGroup ? !message.GroupID.equals(conversationId) : !message.SendUserID.equals(conversationId)) {
            return;
        }
        // The message is marked read and saved before it is shown. The list append runs on the UI
        // thread.
        message.Unread = false;
        updateLocalMessage(message);
        runOnUiThread(() -> {
            if (mAdapter != null) {
                mAdapter.addData(message);
                mRvChat.smoothScrollToPosition(mAdapter.getItemCount() - 1);
            }
        });
        // Voice messages get this activity as their listener; its onSingleMessageUpdated saves and
        // redraws the row.
        if (message.getBody() instanceof AudioMsgBody) {
            message.setListener(this);
        }
    }

    @Override
    public void groupManageMessage(ChatGroupManageEvent chatGroupManageMsg, String msgBody) {
        // Acts only in a group chat whose group ID matches the event. UpdateChatGroup changes the
        // title on the UI thread, DeleteChatGroup closes the screen, and other commands are
        // ignored.
        if (isGroup) {
            ChatGroupManageEvent.Params.ContentInfo content = chatGroupManageMsg.getParams().getContent();
            if (content.getChatGroup().getId().equals(conversationId)) {
                String command = content.getCommand();
                switch (command) {
                    case "UpdateChatGroup":
                        runOnUiThread(() -> {
                            String groupName = content.getChatGroup().getGrpName();
                            if (!UtilTools.isEmpty(groupName)) {
                                setCenterText(groupName);
                            }
                        });
                        break;
                    case "DeleteChatGroup":
                        finish();
                        break;
                }
            }
        }
    }

    @Override
    public void peerStatusUpdated(UpdatePeerStateEvent.ParamsBean.ContentBean contentBean) {
    }

    @Override
    public void userLocationUpdated(LocationMessageEvent.ParamsBean.ContentBean contentBean) {
    }

    @Override
    public void userStateUpdated(UpdateUserStateEvent.ParamsBean.ContentBean contentBean) {
    }

    @Override
    public void onSendSuccess(Message message) {
        // The message is saved and its row redrawn on the UI thread, for both success and failure.
        runOnUiThread(() -> {
            updateLocalMessage(message);
            updateMsg(message);
        });
    }

    @Override
    public void onSendFailure(Message message) {
        runOnUiThread(() -> {
            updateLocalMessage(message);
            updateMsg(message);
        });
    }

    @Override
    public void onSingleMessageUpdated(Message message) {
        // Runs without runOnUiThread. The redraw still reaches the main looper because updateMsg
        // posts it there.
        updateLocalMessage(message);
        updateMsg(message);
    }

    private void sendHttpChatMessage(Message tempMessage) {
        // Without a network the message is marked FAILED and its row redrawn.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
            tempMessage.setSentStatus(MsgSendStatus.FAILED);
            updateMsg(tempMessage);
            return;
        }
        // The request object from HttpMsgType.ChatMessage gets the message, the receiver and this
        // activity as listener, and all three must be set before sendHttpMsgToAss. A false return
        // marks the message FAILED, saves it and redraws it.
        HttpChatMessage chatMessage = (HttpChatMessage) HttpMsgType.ChatMessage.getmHttpMsg();
        chatMessage.setmSMS(tempMessage);
        chatMessage.setmReceiverID(conversationId);
        chatMessage.setmSendChatMessageListener(this);
        boolean success = HttpService.instance().sendHttpMsgToAss(HttpMsgType.ChatMessage, "");
        if (!success) {
            tempMessage.setSentStatus(MsgSendStatus.FAILED);
            updateLocalMessage(tempMessage);
            updateMsg(tempMessage);
        }
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }

    /**
     * One instance per upload, holding the message whose file is being uploaded.
     */
    class ChatFileUploadListener implements UploadListener {

        private Message mSms;

        public ChatFileUploadListener(Message message) {
            this.mSms = message;
        }

        @Override
        public void onStart(String api) {

        }

        @Override
        public void onSuccess(String api, String responseData) {
            // An empty response returns without changing the message, so it stays SENDING.
            if (UtilTools.isEmpty(responseData)) return;
            ChatUploadFileResult mChatUploadFileResult = GsonUtil.jsonToBean(responseData, ChatUploadFileResult.class);
            FileMsgBody fileMsgBody = (FileMsgBody) mSms.getBody();
            String httpPath = mChatUploadFileResult.getHttpPath();
            // The returned HTTP path is stored both as the body's remote URL and as Content. It is
            // saved before sending, so a later resend skips the upload.
            fileMsgBody.setRemoteUrl(httpPath);
            mSms.Content = httpPath;
            updateLocalMessage(mSms);
            sendHttpChatMessage(mSms);
        }

        @Override
        public void onFailure(String api, int statusCode, String responseData) {
            // On a failed upload the message is marked FAILED, saved and redrawn, which leaves the
            // failure mark available for resending.
            mSms.setSentStatus(MsgSendStatus.FAILED);
            updateLocalMessage(mSms);
            updateMsg(mSms);
        }
    }

}

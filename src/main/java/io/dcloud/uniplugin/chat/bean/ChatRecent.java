package io.dcloud.uniplugin.chat.bean;

/**
 * 聊天记录
 */
public class ChatRecent extends BaseBean {
    //排序时间
    public long mUpdateTime;
    //对方显示名称
    public String mRecentDisplayName;

    //对方号码
    public String mRemoteParty;
    //是否群聊
    public boolean isGroup;

    /**
     * 最近一条消息
     */
    public String mLastMessage;
    //最近一条消息类型
    public MsgType mChatMimeType;
    //是否置顶
    public boolean isTop;
    //未读数
    public int UnreadCount;

    /**
     * 置顶时间
     */
    public long topTime;
}

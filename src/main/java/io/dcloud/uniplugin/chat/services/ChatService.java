/*
 * Holds one ChatDAO for chat storage behind a lazily created singleton and mostly passes calls
 * straight through. A few methods check their input first: a null message or an empty group or
 * user ID returns a failure value without touching the database. It also keeps an in-memory flag
 * for group conference sending and turns a message type and its text into a short preview string.
 */
package io.dcloud.uniplugin.chat.services;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.base.emoji.EaseSmileUtils;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgType;

import java.util.List;

public class ChatService {


    /**
     * Created on the first getInstance call. The private constructor means every caller shares one
     * DAO.
     */
    private static ChatService sInstance;
    private ChatDAO chatDAO;

    /**
     * Kept only in memory on the singleton and starts false each time the class is loaded.
     */
    private boolean isSendGroupConference = false;


    private ChatService() {
        chatDAO = new ChatDAO(SessionManager.mContext);
    }


    public static ChatService getInstance() {
        if (sInstance == null) {
            sInstance = new ChatService();
        }
        return sInstance;
    }

    /**
     * Returns -1 for null without calling the DAO, and otherwise whatever the DAO's save returns.
     */
    public int saveMessage(Message message) {
        if (message == null) {
            return -1;
        }
        return chatDAO.saveMessage(message);
    }

    public boolean isMessageExist(Message message) {
        return chatDAO.isMessageExist(message);
    }

    public boolean isGroupExist(String groupID) {
        return chatDAO.isGroupExist(groupID);
    }

    public void updateMessage(Message message) {
        chatDAO.updateMessage(message);
    }

    public void importAllContactGroups(List<GetContactGroupsResponse.ChatGroup> chatGroups) {
        chatDAO.importAllContactGroups(chatGroups);
    }

    public void updateMessagesToGroup(String oldID, String groupID) {
        chatDAO.updateMessageToGroup(oldID, groupID);
    }

    public void deleteGroupAction(String groupID) {
        chatDAO.deleteGroupAction(groupID);
    }

    public void updateGroupName(String groupID, String groupName) {
        chatDAO.updateGroupName(groupID, groupName);
    }

    public void deleteGroupMembers(List<Contact> contacts, String groupID) {
        chatDAO.deleteGroupMembers(contacts, groupID);
    }

    public void addGroupMembers(List<Contact> contacts, String groupID) {
        chatDAO.addGroupMembers(contacts, groupID);
    }

    /**
     * IDs that UtilTools.isEmpty rejects return false before any delete runs. The same holds for
     * deleteMessagesFromUserID.
     */
    public boolean deleteGroupMessages(String groupID) {
        if (UtilTools.isEmpty(groupID)) {
            return false;
        }
        return chatDAO.deleteGroupMessages(groupID);
    }

    public boolean deleteMessagesFromUserID(String userID) {
        if (UtilTools.isEmpty(userID)) {
            return false;
        }
        return chatDAO.deleteMessagesFromUserID(userID);
    }

    public void getRecentChatGroups(final int fetchCount) {
    }

    public void getGroupMessages(final String groupID, final String lastMessageID) {
    }

    public void clearCache() {
        chatDAO.clearData();
    }

    public boolean isConversationTop(String conversationID) {
        return chatDAO.isConversationTop(conversationID);
    }

    public boolean changeConversationTop(boolean isTop, String conversationID) {
        return chatDAO.changeConversationTop(isTop, conversationID);
    }

    public void setIsSendGroupConference(boolean isSend) {
        isSendGroupConference = isSend;
    }

    public boolean isSendGroupConference() {
        return isSendGroupConference;
    }

    /**
     * Builds the preview text. An empty source gives an empty string, even when type is null. A
     * null type gives the source unchanged. Text goes through EaseSmileUtils.getSmiledText.
     * Picture, video, audio, location and file types are replaced by a bracketed label, and Unkown
     * returns the source. For example, type FilePic with source a.jpg returns [图片], not the file
     * name.
     */
    public CharSequence getChatMessageDisplayName(MsgType type, String source) {
        if (UtilTools.isEmpty(source)) {
            return "";
        }
        String chatMessageDisplayName = "";
        if (type == null) {
            return source;
        }
        switch (type) {
            case Text:
                return EaseSmileUtils.getSmiledText(SessionManager.mContext, source);
            case FilePic:
                chatMessageDisplayName = "[图片]";
                break;
            case FileVideo:
                chatMessageDisplayName = "[视频]";
                break;
            case FileAudio:
                chatMessageDisplayName = "[语音]";
                break;
            case Location:
                chatMessageDisplayName = "[位置]";
                break;
            case FileData:
                chatMessageDisplayName = "[文档]";
                break;
            default:
                chatMessageDisplayName = source;
        }
        return chatMessageDisplayName;
    }
}

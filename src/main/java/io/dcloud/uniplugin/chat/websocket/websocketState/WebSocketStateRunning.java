/*
 * Logged-in state that handles server-pushed events: processEvent reads params.subEvent and routes
 * to a handler that re-parses the whole raw text into a typed event bean. Chat messages from
 * others are deduplicated, saved through ChatService, sent to every registered IMessageListener
 * and optionally shown as a notification; group-management commands update stored groups and
 * members, then are forwarded to listeners. Messages whose sender id equals the logged-in user's
 * id are dropped in both paths. The user id and notification manager are captured when the state
 * is constructed.
 */
package io.dcloud.uniplugin.chat.websocket.websocketState;

import android.util.Log;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.services.ChatNotificationManager;
import io.dcloud.uniplugin.chat.services.ChatService;
import io.dcloud.uniplugin.chat.websocket.event.ChatGroupManageEvent;
import io.dcloud.uniplugin.chat.websocket.event.IMessageListener;
import io.dcloud.uniplugin.chat.websocket.event.JsonMsgConst;
import io.dcloud.uniplugin.chat.websocket.event.LocationMessageEvent;
import io.dcloud.uniplugin.chat.websocket.event.P2pMessageEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdatePeerStateEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdateUserStateEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebSocketStateRunning extends WebSocketState {
    private static String TAG = WebSocketStateRunning.class.getSimpleName() + " %s";
    /**
     * Read once at construction, so a later login change needs a new running state to take effect.
     */
    private String selfUserID = SettingUtil.getInstance(SessionManager.mContext).getLoginUserID();
    private ChatNotificationManager mChatNotificationManager = new ChatNotificationManager(SessionManager.mContext);

    private String mSubEvent;
    @Override
    protected void processResult() {
        super.processResult();
    }

    @Override
    protected void processEvent(){
        super.processEvent();

        // Params is a nested map from Gson; a missing or empty object stops processing before any
        // bean parsing.
        Map params = (Map) wsMessage.get(JsonMsgConst.Header.PARAMS);
        if ((params == null) || (params.keySet().size() == 0)) {
            Log.e(TAG, " --------------mWebSocket get params failed");
            return;
        }

        mSubEvent = (String) params.get(JsonMsgConst.Params.SUBEVENT);
        if (UtilTools.isEmpty(mSubEvent)) {
            Log.e(TAG, " --------------mWebSocket get subEvent failed");
            return;
        }

        // Sub-event names from two constant groups share one switch; group and one-to-one chat
        // messages share a handler because both parse into the same event bean.
        switch (mSubEvent) {
            case JsonMsgConst.SubEventType.PEERSTATUS:
                processPeerStatus();
                break;
            case JsonMsgConst.SubEventType.USERSTATE:
                processUserState();
                break;
            case JsonMsgConst.SubEventType.P2PMESSAGE:
            case JsonMsgConst.SubEventType.CHAT_GROUP_MESSAGE:
                processChatMessage();
                break;
            case JsonMsgConst.EventType.USER_LOCATION:
                processUserLocationEvent();
                break;
            case JsonMsgConst.EventType.ESLOLD:
                processEslOldEvent();
                break;
            case JsonMsgConst.SubEventType.CHAT_GROUP_MANAGE:
                processGroupManage();
                break;
            default:
                Log.e(TAG, "Can not support subevent " + mSubEvent);
        }
    }

    @Override
    protected void processError(){
        super.processError();
    }


    private void processUserLocationEvent() {
        LocationMessageEvent locationMessageEvent = GsonUtil.jsonToBean(mMsgStr, LocationMessageEvent.class);
        if(locationMessageEvent == null) {
            Log.e(TAG, "process User Location Event IS Null ");
            return;
        }
    }

    private void processPeerStatus() {
        UpdatePeerStateEvent updatePeerStateEvent = GsonUtil.jsonToBean(mMsgStr, UpdatePeerStateEvent.class);
        if(updatePeerStateEvent == null) {
            Log.e(TAG, "Peer State Event IS Null ");
            return;
        }
    }



    private void processUserState() {
        UpdateUserStateEvent updatePeerStateEvent = GsonUtil.jsonToBean(mMsgStr, UpdateUserStateEvent.class);
        if(updatePeerStateEvent == null) {
            Log.e(TAG, "User State Event IS Null ");
            return;
        }
    }

    private void processChatMessage() {
        // The raw text is re-parsed into a bean; the null checks walk params, content and sender
        // in order so each later getter call is reached only when its parent exists.
        P2pMessageEvent p2pMessageEvent = GsonUtil.jsonToBean(mMsgStr, P2pMessageEvent.class);

        if(p2pMessageEvent == null) {
            Log.e(TAG, "Chat Message Event IS Null ");
            return;
        }
        if(p2pMessageEvent.getParams() == null) {
            Log.e(TAG, "Chat Message Event Params IS Null ");
            return;
        }
        if(p2pMessageEvent.getParams().getContent() == null) {
            Log.e(TAG, "Chat Message Event Content IS Null ");
            return;
        }
        if(p2pMessageEvent.getParams().getContent().getFromContact() == null) {
            Log.e(TAG, "Chat Message Event FromContact IS Null ");
            return;
        }

        // Own messages echoed back by the server are ignored; a sender without an id throws here,
        // and the exception propagates to the catch in handleMsg.
        if(p2pMessageEvent.getParams().getContent().getFromContact().get_id().equals(selfUserID)) {
            Log.e(TAG, "Chat Message Event send by self");
            return;
        }

        Message message = new Message(p2pMessageEvent.getParams());

        // A message already stored is dropped before saving, so a redelivered message reaches
        // neither listeners nor notifications.
        if(ChatService.getInstance().isMessageExist(message)) {
            // 已存在
            return;
        }

        // The row id returned by saving becomes the message id and also the notification id, so
        // listeners see the stored id.
        int rowId = ChatService.getInstance().saveMessage(message);
        message.setMsgId(rowId + "");

        // Index loop over the shared registry; every listener gets the bean and the raw JSON text.
        if(IMessageListener.eventListeners.size() > 0) {
            for (int i = 0; i < IMessageListener.eventListeners.size(); i++) {
                IMessageListener.eventListeners.get(i).messageUpdated(message, mMsgStr);
            }
        }

        boolean isFromGroup = message.IsGroup;
        // Notifications are keyed by conversation: the group id for group messages, the sender id
        // for one-to-one messages.
        String conversationId = isFromGroup? message.GroupID:message.SendUserID;
        // The notification text is derived from both the message type and its content by
        // ChatService.
        CharSequence content= ChatService.getInstance().getChatMessageDisplayName(message.getMsgType(), message.Content);
        // Notification is posted only when the default-notification setting is on; saving and
        // listener calls happen regardless.
        if(SettingUtil.getInstance(SessionManager.mContext).isUseDefNtf()){
            mChatNotificationManager.notifyClient(rowId, conversationId, isFromGroup, content, message.SendUserName);
        }
    }

    /**
     * Clears all notifications posted through this state's manager.
     */
    public void cancelAllNotification() {
        mChatNotificationManager.cancelAll();
    }

    private void processGroupManage() {
        // Same null checks as for chat messages, but the sender id comes from getId on this bean.
        ChatGroupManageEvent groupManageEvent = GsonUtil.jsonToBean(mMsgStr, ChatGroupManageEvent.class);
        if (groupManageEvent == null) {
            Log.e(TAG, "Chat Group Message Event IS Null ");
            return;
        }
        if (groupManageEvent.getParams() == null) {
            Log.e(TAG, "Chat Group Message Event Params IS Null ");
            return;
        }
        if (groupManageEvent.getParams().getContent() == null) {
            Log.e(TAG, "Chat Group Message Event Content IS Null ");
            return;
        }
        if (groupManageEvent.getParams().getContent().getFromContact() == null) {
            Log.e(TAG, "Chat Group Message Event FromContact IS Null ");
            return;
        }

        if (groupManageEvent.getParams().getContent().getFromContact().getId().equals(selfUserID)) {
            Log.e(TAG, "Chat Group Message Event send by self");
            return;
        }
        Log.d(TAG, "新Group管理消息 : " + mMsgStr);
        // The command and chat group are read without null checks; a missing command makes the
        // switch throw, which is caught in handleMsg.
        String command = groupManageEvent.getParams().getContent().getCommand();
        ChatGroupManageEvent.Params.ContentInfo contentBean = groupManageEvent.getParams().getContent();
        String groupID = contentBean.getChatGroup().getId();
        // Existence is checked once before the switch; every command except AddChatGroup is
        // skipped for a group not stored locally.
        boolean isExistGID = ChatService.getInstance().isGroupExist(groupID);
        switch (command) {
            case "AddChatGroupMembers":
                if (isExistGID) {
                    List<Contact> contactList = new ArrayList<>();
                    // Each server contact is wrapped in a local Contact before the batch is added.
                    contentBean.getChatGroup().getContacts().forEach(contact -> {
                        Contact peer = new Contact(contact);
                        contactList.add(peer);
                    });
                    ChatService.getInstance().addGroupMembers(contactList, groupID);
                }
                break;
            case "DeleteChatGroupMembers":
                if (isExistGID) {
                    // AtomicBoolean is used because lambdas can only capture effectively final
                    // locals; it records whether the current user is among the removed contacts.
                    AtomicBoolean deleteSelf = new AtomicBoolean(false);
                    contentBean.getChatGroup().getContacts().forEach(contact -> {
                        if(contact.getId().equals(selfUserID)){
                            deleteSelf.set(true);
                        }
                    });
                    // If the current user was removed, the whole group is deleted locally instead
                    // of removing individual members.
                    if (deleteSelf.get()) {
                        ChatService.getInstance().deleteGroupAction(groupID);
                    } else {
                        List<Contact> contactList = new ArrayList<>();
                        contentBean.getChatGroup().getContacts().forEach(contact -> {
                            Contact peer = new Contact(contact);
                            contactList.add(peer);
                        });
                        ChatService.getInstance().deleteGroupMembers(contactList, groupID);
                    }
                }
                break;
            case "UpdateChatGroup":
                if (isExistGID) {
                    String groupName = contentBean.getChatGroup().getGrpName();
                    ChatService.getInstance().updateGroupName(groupID, groupName);
                }
                break;
            // No existence check here: the group is built from the event's name, creation time, id
            // and members and passed as a one-item list to the bulk import.
            case "AddChatGroup":
                String groupName = contentBean.getChatGroup().getGrpName();
                String createTime = contentBean.getChatGroup().getCreateTime();
                List<Contact> contacts = new ArrayList<>();
                contentBean.getChatGroup().getContacts().forEach(contact -> {
                    Contact peer = new Contact(contact);
                    contacts.add(peer);

                });
                GetContactGroupsResponse.ChatGroup group = new GetContactGroupsResponse.ChatGroup();
                group.setCreateTime(createTime);
                group.setGrpName(groupName);
                group.set_id(groupID);
                group.setContacts(contacts);
                List<GetContactGroupsResponse.ChatGroup> ls = new ArrayList<>();
                ls.add(group);
                ChatService.getInstance().importAllContactGroups(ls);
                break;
            case "DeleteChatGroup":
                if (isExistGID) {
                    ChatService.getInstance().deleteGroupAction(groupID);
                }
                break;
            // Unknown commands change nothing stored but are still forwarded to listeners below.
            default:
                break;
        }

        // Listeners get every group-management event that passed the checks, even when the group
        // was absent and nothing was stored.
        if (IMessageListener.eventListeners.size() > 0) {
            for (int i = 0; i < IMessageListener.eventListeners.size(); i++) {
                IMessageListener.eventListeners.get(i).groupManageMessage(groupManageEvent, mMsgStr);
            }
        }
    }

    private void processEslOldEvent(){
    }
}

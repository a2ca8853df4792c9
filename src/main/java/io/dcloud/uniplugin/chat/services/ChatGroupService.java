/*
 * Queues chat-group requests (create, delete, rename, add or remove members) onto one background
 * HandlerThread, which runs each HTTP request in the order it was posted. The public methods build
 * a request URI with GroupManager and pack it, the action type and any extra data into a Bundle
 * for mHandler. Later, handleHttpMessage runs on that thread. When the server reports success,
 * handleMessageLocal copies the change into the local database through ChatService. Then any
 * non-null response, successful or not, is posted as an Event named by the action type so the UI
 * can react. getGroupCreator and deleteGroupMessages skip the queue and query ChatDAO directly on
 * the caller's thread.
 */
package io.dcloud.uniplugin.chat.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.dcloud.uniplugin.base.EventBusUtils;
import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpBaseResponse;
import io.dcloud.uniplugin.base.HttpClient;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.chat.bean.AddGroupResponse;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatGroupService {

    /**
     * Created lazily by getInstance, but the constructor is public too, and each instance built
     * that way starts its own worker thread.
     */
    private static ChatGroupService sInstance;
    private static String TAG = ChatGroupService.class.getName();
    /**
     * Worker thread and the handler bound to its looper. Queued requests run on it one at a time,
     * so they finish in the order they were sent.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    private Looper mLooper;
    private ChatDAO mChatDao = new ChatDAO(SessionManager.mContext);

    /**
     * Bundle keys for the request URI and the action type, read back in handleHttpMessage.
     */
    private static final String REQUEST_URI = "request_uri";
    private static final String BROADCAST_ACTION_TYPE = "broadcast_action_type";
    private static final String HANDLER_NAME = "handle_contact_group";

    /**
     * Each action type is both the Event name the UI receives and a case in handleMessageLocal's
     * switch.
     */
    public static final String ACTION_TYPE_ADD_GROUP = "action_type_add_group";
    public static final String ACTION_TYPE_DELETE_GROUP = "action_type_delete_group";
    public static final String ACTION_TYPE_ADD_GROUP_MEMBER = "action_type_add_group_member";
    public static final String ACTION_TYPE_DELETE_GROUP_MEMBER = "action_type_delete_group_member";
    public static final String ACTION_TYPE_UPDATE_GROUP_NAME = "action_type_update_group_name";

    /**
     * Bundle keys for the extra data each action needs to update the local database once the
     * server accepts it.
     */
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_CONTACTS = "group_contacts";

    public static ChatGroupService getInstance() {
        if (sInstance == null) {
            sInstance = new ChatGroupService();
        }
        return sInstance;
    }

    /**
     * The thread must be started before getLooper is called, because getLooper returns null for a
     * thread that was never started and otherwise waits until the thread has prepared its looper.
     */
    public ChatGroupService() {
        if (mThread == null) {
            mThread = new HandlerThread(HANDLER_NAME);
            mThread.start();
            mLooper = mThread.getLooper();
            mHandler = new Handler(mLooper) {
                @Override
                public void handleMessage(Message msg) {
                    handleHttpMessage(msg);
                }
            };
        }
    }


    /**
     * Runs on the worker thread. It fetches the URI and, if a body comes back, applies the local
     * change only when the base response reports success, then posts the raw body either way. A
     * null body posts nothing. Any exception, including one thrown inside handleMessageLocal, is
     * caught here before the Event line is reached, so the UI hears nothing for that request.
     */
    private void handleHttpMessage(Message message) {
        String requestUri = message.getData().getString(REQUEST_URI);
        String actionType = message.getData().getString(BROADCAST_ACTION_TYPE);
        try {
            String respone = HttpClient.getData(requestUri);
            if (respone != null) {
                HttpBaseResponse layerResponse = GsonUtil.jsonToBean(respone, HttpBaseResponse.class);
                // On an unparsable or unsuccessful body this branch only logs, and the database is
                // left unchanged.
                if (layerResponse != null && layerResponse.isSucceed()) {
                    handleMessageLocal(message.getData(), respone);
                } else {
                    Log.e(TAG, "response is null");
                }
                //通过事件告知UI请求结果
                Intent broadcast = new Intent(actionType);
                // The Intent action and the Event name are both the action type, and listeners
                // read the raw JSON from the broadcast_msg extra.
                broadcast.putExtra("broadcast_msg", respone);
                EventBusUtils.sendEvent(new Event(actionType, broadcast));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a change the server accepted into the local database, choosing the branch by the
     * stored action type. Each branch reads the extras that its matching public method put into
     * the bundle.
     */
    private void handleMessageLocal(Bundle bundle, String response) {
        String actionType = bundle.getString(BROADCAST_ACTION_TYPE);
        switch (actionType) {
            case ACTION_TYPE_ADD_GROUP: {
                AddGroupResponse addGroupResponse = GsonUtil.jsonToBean(response, AddGroupResponse.class);
                // Creation needs a second check: the typed response must succeed and its result
                // must equal HttpService.KEY_ID_SUCCESS before the group is stored.
                if (addGroupResponse.isSucceed() && addGroupResponse.getResult() == HttpService.KEY_ID_SUCCESS) {
                    String groupID = addGroupResponse.getGroupID();
                    String grpName = bundle.getString(GROUP_NAME);
                    // Only the group ID comes from the server. The creation time is the local
                    // clock in milliseconds, and the creator is the logged-in user.
                    String create_time = String.valueOf(System.currentTimeMillis());
                    List<Contact> contacts = (List<Contact>) bundle.getSerializable(GROUP_CONTACTS);
                    GetContactGroupsResponse.ChatGroup chatGroup = new GetContactGroupsResponse.ChatGroup();
                    chatGroup.setCreateTime(create_time);
                    chatGroup.setGrpName(grpName);
                    chatGroup.set_id(groupID);
                    chatGroup.setContacts(contacts);
                    chatGroup.setCreator(SettingUtil.getInstance(SessionManager.mContext).getLoginUserID());
                    List<GetContactGroupsResponse.ChatGroup> chatGroups = new ArrayList<>();
                    chatGroups.add(chatGroup);
                    // Wrapped in a one-element list because the import call takes a batch.
                    ChatService.getInstance().importAllContactGroups(chatGroups);
                }
                break;
            }
            case ACTION_TYPE_DELETE_GROUP: {
                String groupId = bundle.getString(GROUP_ID);
                ChatService.getInstance().deleteGroupAction(groupId);
                break;
            }
            case ACTION_TYPE_DELETE_GROUP_MEMBER: {
                String groupId = bundle.getString(GROUP_ID);
                List<Contact> contacts = (List<Contact>) bundle.getSerializable(GROUP_CONTACTS);
                ChatService.getInstance().deleteGroupMembers(contacts, groupId);
                break;
            }
            case ACTION_TYPE_ADD_GROUP_MEMBER: {
                String groupId = bundle.getString(GROUP_ID);
                List<Contact> contacts = (List<Contact>) bundle.getSerializable(GROUP_CONTACTS);
                ChatService.getInstance().addGroupMembers(contacts, groupId);
                break;
            }
            case ACTION_TYPE_UPDATE_GROUP_NAME: {
                String groupId = bundle.getString(GROUP_ID);
                String groupName = bundle.getString(GROUP_NAME);
                ChatService.getInstance().updateGroupName(groupId, groupName);
                break;
            }
        }
    }

    /**
     * Posts to the worker queue and returns at once, so results reach callers only through the
     * Event.
     */
    private void sendMsg(Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    private Bundle getBaseBundle(String httpUri, String actionType) {
        Bundle bundle = new Bundle();
        bundle.putString(REQUEST_URI, httpUri);
        bundle.putString(BROADCAST_ACTION_TYPE, actionType);
        return bundle;
    }

    /**
     * Reads straight from the database on the caller's thread, without the worker queue.
     */
    public String getGroupCreator(String groupID){
       return mChatDao.getGroupCreator(groupID);
    }

    public boolean deleteGroupMessages(String groupID){
        return mChatDao.deleteGroupMessages(groupID);
    }

    /**
     * The group name is the account, a comma, the first contact's display name and three dots. For
     * example, account a1 and first contact B give a1,B... The list must hold at least one
     * contact, and it must be a Serializable list such as ArrayList, or the cast fails.
     */
    public void addGroup(List<Contact> contacts) {
        String grpName = SettingUtil.getInstance(SessionManager.mContext).getAccount() + "," + contacts.get(0).getDisplayName() + "...";
        String requestUri = GroupManager.getAddGroupUri(grpName, contacts);
        Bundle bundle = getBaseBundle(requestUri, ACTION_TYPE_ADD_GROUP);
        bundle.putString(GROUP_NAME, grpName);
        bundle.putSerializable(GROUP_CONTACTS, (Serializable) contacts);
        sendMsg(bundle);
    }

    public void deleteGroup(String groupID) {
        String requestUri = GroupManager.getDeleteGroupUri(groupID);
        Bundle bundle = getBaseBundle(requestUri, ACTION_TYPE_DELETE_GROUP);
        bundle.putString(GROUP_ID, groupID);
        sendMsg(bundle);
    }

    /**
     * The contact list travels with the request so that, once the server agrees, the same members
     * can be added to the local group.
     */
    public void addGroupContract(String groupID, List<Contact> contacts) {
        String requestUri = GroupManager.getAddGroupMembersUri(groupID, contacts);
        Bundle bundle = getBaseBundle(requestUri, ACTION_TYPE_ADD_GROUP_MEMBER);
        bundle.putString(GROUP_ID, groupID);
        bundle.putSerializable(GROUP_CONTACTS, (Serializable) contacts);
        sendMsg(bundle);
    }

    public void reduceGroupContract(String groupID, List<Contact> contacts) {
        String requestUri = GroupManager.getReduceGroupMembersUri(groupID, contacts);
        Bundle bundle = getBaseBundle(requestUri, ACTION_TYPE_DELETE_GROUP_MEMBER);
        bundle.putString(GROUP_ID, groupID);
        bundle.putSerializable(GROUP_CONTACTS, (Serializable) contacts);
        sendMsg(bundle);
    }

    public void updateGroupName(String groupID, String groupName) {
        String requestUri = GroupManager.getUpdateGroupNameUri(groupID, groupName);
        Bundle bundle = getBaseBundle(requestUri, ACTION_TYPE_UPDATE_GROUP_NAME);
        bundle.putString(GROUP_ID, groupID);
        bundle.putString(GROUP_NAME, groupName);
        sendMsg(bundle);
    }
}

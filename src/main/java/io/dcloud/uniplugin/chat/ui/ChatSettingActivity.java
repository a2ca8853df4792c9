/*
 * Shows the chat settings screen for one conversation, reading the conversation ID and group flag
 * from the launching intent and passing them to both the presenter and the settings view.
 * Callbacks from the settings view start other screens, delete messages or groups, or post events
 * on the bus. Server replies come back as bus events whose Intent carries a JSON "broadcast_msg",
 * and a successful reply closes the screen. The activity is added to the shared
 * IMessageListener.eventListeners list in onCreate and removed in onDestroy. While registered,
 * socket group-management messages for this conversation either reinitialise the view or close the
 * screen.
 */
package io.dcloud.uniplugin.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import io.dcloud.uniplugin.base.EventBusUtils;
import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpBaseResponse;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.services.ChatGroupService;
import io.dcloud.uniplugin.chat.services.ChatService;
import io.dcloud.uniplugin.chat.services.ContactService;
import io.dcloud.uniplugin.chat.services.EaseGroupLoadDataPresenterImpl;
import io.dcloud.uniplugin.chat.ui.listeners.ISettingGroupPageListener;
import io.dcloud.uniplugin.chat.ui.widget.EaseGroupSettingView;
import io.dcloud.uniplugin.chat.websocket.event.ChatGroupManageEvent;
import io.dcloud.uniplugin.chat.websocket.event.IMessageListener;
import io.dcloud.uniplugin.chat.websocket.event.LocationMessageEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdatePeerStateEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdateUserStateEvent;

import java.util.Arrays;

import uni.dcloud.io.uniplugin_module.R;

public class ChatSettingActivity extends BaseActivity implements ISettingGroupPageListener, IMessageListener {

    /**
     * Action strings posted on the event bus: ACTION_SWITCH_TOP by switchChatToTop and
     * ACTION_CLEAR_CACHE by clearCacheAction.
     */
    public static final String ACTION_SWITCH_TOP = "SwitchTop";
    public static final String ACTION_CLEAR_CACHE = "ClearCache";
    /**
     * Conversation or group ID taken from the "ConversationID" extra; it stays null when the
     * intent has no such extra.
     */
    public String conversitionID;
    private EaseGroupSettingView settingView;
    /**
     * Chooses group or one-to-one handling throughout; it is false when the "IsGroup" extra is
     * absent.
     */
    public boolean isGroup;
    /**
     * Request code that onActivityResult checks before closing the screen.
     */
    public static final int ACTION_CHANGE_GROUP_NAME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleBar(true);
        setCenterText(getString(R.string.title_bar_center_text_chat_setting));
        showBackImg(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The extras must be read before initView, because the presenter and the view are
        // initialised with these values.
        if (this.getIntent() != null) {
            conversitionID = getIntent().getStringExtra("ConversationID");
            isGroup = getIntent().getBooleanExtra("IsGroup", false);
        }

        initView();
        // Adds this activity to a shared static list; the removal in onDestroy must stay paired
        // with it, or the list would keep the finished activity and go on delivering messages to
        // it.
        IMessageListener.eventListeners.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMessageListener.eventListeners.remove(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_setting_activity_layout;
    }

    protected void initView() {
        settingView = (EaseGroupSettingView) this.findViewById(R.id.chat_setting_view);
        settingView.setSettingGroupPageListener(this);
        // The presenter gets the same flag and ID as the view; it is attached before
        // settingView.init so init can use it.
        EaseGroupLoadDataPresenterImpl presenter = new EaseGroupLoadDataPresenterImpl(this);
        presenter.isGroup = isGroup;
        presenter.conversitionID = conversitionID;
        settingView.setPresenter(presenter);
        settingView.init(isGroup, conversitionID);
    }

    @Override
    public void clickUserIconAction(Contact contact) {

    }

    @Override
    public void clickChangeGroupName() {
        // The current group name is looked up through the view's presenter so the rename screen
        // opens with it prefilled.
        String groupName = settingView.getPresenter().getGroupName(conversitionID);
        Intent changeNameIntent = new Intent(ChatSettingActivity.this,  ChatChangeGroupNameActivity.class);
        changeNameIntent.putExtra("ChatPageExtraDataGroupName", groupName);
        changeNameIntent.putExtra("ConversationID", conversitionID);
        changeNameIntent.putExtra("IsGroup", isGroup);
        startActivity(changeNameIntent);
    }

    @Override
    public void clickAddUserAction() {
        // The add and remove actions open the same picker; the "IsAdd" extra tells it which
        // operation to perform.
        Intent selectUserIntent = new Intent(ChatSettingActivity.this, SelectContactActivity.class);
        selectUserIntent.putExtra("IsAdd", true);
        selectUserIntent.putExtra("ConversationID", conversitionID);
        selectUserIntent.putExtra("IsGroup", isGroup);
        startActivity(selectUserIntent);
    }

    @Override
    public void clickReduceUserAction() {
        Intent intent = new Intent(ChatSettingActivity.this, SelectContactActivity.class);
        intent.putExtra("IsAdd", false);
        intent.putExtra("ConversationID", conversitionID);
        intent.putExtra("IsGroup", isGroup);
        startActivity(intent);
    }

    @Override
    public void deleteGroupAction(String groupID) {
        // This loading indicator is not hidden here on the request paths; onEventBus hides it when
        // any bus event arrives.
        this.showLoading();
        String creator = ChatGroupService.getInstance().getGroupCreator(groupID);
        String curID = SettingUtil.getInstance(this).getLoginUserID();
        // Only the group's creator deletes the whole group. Any other user, including the case
        // where the creator is unknown (null), deletes the local group messages and asks to be
        // removed as a member.
        if ((creator != null) && (creator.equals(curID))) {
            ChatGroupService.getInstance().deleteGroup(groupID);
        } else {
            ChatGroupService.getInstance().deleteGroupMessages(groupID);
            Contact contact = ContactService.getInstance().getContactFromContactID(curID);
            // If the current user is missing from the contacts, the messages are deleted but no
            // removal request is sent, so no event will hide the loading.
            if (contact != null) {
                ChatGroupService.getInstance().reduceGroupContract(groupID, Arrays.asList(contact));
                // Records the group being left in the session under "DeleteAndQuitGroupID".
                SessionManager.getInstance().putStingValue("DeleteAndQuitGroupID", groupID);
            } else {
                this.hideLoading();
            }
        }
    }

    @Override
    public void clearCacheAction(String sessionID) {
        // An empty ID returns before the loading indicator is shown, so no dialog is left open.
        if (UtilTools.isEmpty(sessionID)) {
            return;
        }
        this.showLoading();
        boolean isSuccess = false;
        // For a one-to-one chat the session ID is used as the peer's user ID; for a group it is
        // used as the group ID.
        if (!isGroup) {
            isSuccess = ChatService.getInstance().deleteMessagesFromUserID(sessionID);
        } else {
            isSuccess = ChatService.getInstance().deleteGroupMessages(sessionID);
        }
        // The deletion calls return a result directly, so the loading indicator can be hidden
        // before that result is checked.
        this.hideLoading();
        if (isSuccess) {
            Toast.makeText(this,"清除聊天记录成功",Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            // The Intent only carries the action string; the event holds no data.
            intent.setAction(ACTION_CLEAR_CACHE);
            EventBusUtils.sendEvent(new Event(intent.getAction()));
            finish();
        } else {
            Toast.makeText(this,"清除聊天记录失败",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void switchChatToTop() {
        // Only posts the event; this screen changes no state of its own.
        EventBusUtils.sendEvent(new Event(ACTION_SWITCH_TOP));
    }

    @Override
    public void messageUpdated(Message message, String conversationID) {

    }

    @Override
    public void userStateUpdated(UpdateUserStateEvent.ParamsBean.ContentBean content) {

    }

    @Override
    public void peerStatusUpdated(UpdatePeerStateEvent.ParamsBean.ContentBean content) {

    }

    @Override
    public void userLocationUpdated(LocationMessageEvent.ParamsBean.ContentBean mapLocation) {

    }

    @Override
    public void onEventBus(Event msgEvent) {
        super.onEventBus(msgEvent);
        // Hides the loading indicator on every bus event, whatever its action, before the payload
        // is examined.
        hideLoading();
        String action = msgEvent.getAction();
        // Events without Intent data, or with an empty "broadcast_msg", do nothing beyond hiding
        // the loading indicator.
        Intent data = (Intent)msgEvent.getData();
        if (data != null) {
            String msg = data.getExtras().getString("broadcast_msg");
            if (!UtilTools.isEmpty(msg)){
                HttpBaseResponse httpBaseResponse = GsonUtil.jsonToBean(msg, HttpBaseResponse.class);
                // For example, "action_type_delete_group" with isSucceed() true closes the screen,
                // and a failure shows the server message. Failures of the add and remove member
                // actions close nothing and show nothing.
                switch (action) {
                    case "action_type_add_group_member":
                    case "action_type_add_group":
                    case "action_type_delete_group_member": {
                        if(httpBaseResponse.isSucceed()) {
                            finish();
                        }
                        break;
                    }
                    case "action_type_delete_group":{
                        if(httpBaseResponse.isSucceed()) {
                            finish();
                        } else {
                            Toast.makeText(this,httpBaseResponse.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case "action_type_update_group_name":{
                        if(httpBaseResponse.isSucceed()) {
                            finish();
                        } else {
                            Toast.makeText(this,httpBaseResponse.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the screen only for request code 1 (ACTION_CHANGE_GROUP_NAME) returning
        // RESULT_OK; any other result leaves it open.
        if (requestCode == ACTION_CHANGE_GROUP_NAME && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }


    @Override
    public void groupManageMessage(ChatGroupManageEvent chatGroupManageEvent, String orgJsonStr) {

        // One-to-one chats ignore group-management messages.
        if (!isGroup) {
            return;
        }

        ChatGroupManageEvent.Params.ContentInfo info = chatGroupManageEvent.getParams().getContent();
        // Messages for other groups are dropped. For example, with group "A" open, an event for
        // group "B" returns here.
        if (!info.getChatGroup().getId().equals(conversitionID)) {
            return;
        }

        if (info.getCommand().equals("UpdateChatGroup")) {
            // init updates views, so it is posted to the UI thread to reload the group settings
            // after the update.
            runOnUiThread(() -> {
                settingView.init(isGroup, conversitionID);
            });
        } else if (info.getCommand().equals("DeleteChatGroup")) {
            finish();
        }
    }

}

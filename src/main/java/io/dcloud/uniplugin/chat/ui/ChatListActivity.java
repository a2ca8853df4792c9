/*
 * Shows the recent conversations read from ChatDAO and opens ChatActivity for the tapped row. The
 * list reloads on resume, on selected EventBus actions, and on message or group callbacks. For
 * those callbacks the activity joins the static IMessageListener.eventListeners in onCreate and
 * leaves it in onDestroy. A launch or new intent whose action is "Chat" opens the conversation
 * named by its GroupID and IsGroup extras.
 */
package io.dcloud.uniplugin.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.dcloud.uniplugin.base.DateUtil;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.chat.bean.ChatRecent;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.services.ChatService;
import io.dcloud.uniplugin.chat.services.ContactService;
import io.dcloud.uniplugin.chat.websocket.event.ChatGroupManageEvent;
import io.dcloud.uniplugin.chat.websocket.event.IMessageListener;
import io.dcloud.uniplugin.chat.websocket.event.LocationMessageEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdatePeerStateEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdateUserStateEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The recent conversations, pinned first. Opened from a notification ("Chat" action), it opens
 * that conversation.
 */
public class ChatListActivity extends BaseActivity implements IMessageListener {
    /**
     * Backs the adapter; it is changed only inside refresh's UI-thread runnable, so the list and
     * the adapter's count stay in step.
     */
    private final List<ChatRecent> mRecents = new ArrayList<>();
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.getInstance().init(getApplicationContext());
        setLeftIcon(v -> finish());
        setCenterText(getString(R.string.title_bar_center_text_chat_list));
        ListView listView = findViewById(R.id.chat_list);
        mAdapter = new RecentAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Indexes mRecents directly, which matches the adapter because getItem reads the same
            // list at the same position.
            ChatRecent recent = mRecents.get(position);
            openChat(this, recent.mRemoteParty, recent.isGroup, recent.mRecentDisplayName);
        });
        // Registered so that pushed messages refresh the list; refresh posts to the UI thread, so
        // these callbacks may arrive on any thread.
        IMessageListener.eventListeners.add(this);
        refresh();
        // Handles the launch intent after the first refresh; onNewIntent handles intents that
        // reach this same instance later.
        openFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromNotification(intent);
    }

    private void openFromNotification(Intent intent) {
        if (!"Chat".equals(intent.getAction())) {
            return;
        }
        // For a one-to-one chat this extra holds the contact's id, which is why it is looked up
        // through ContactService.
        String id = intent.getStringExtra("GroupID");
        boolean isGroup = intent.getBooleanExtra("IsGroup", false);
        // Stays empty when the group or contact is not found locally, and the chat still opens.
        String name = "";
        if (isGroup) {
            GetContactGroupsResponse.ChatGroup group = new ChatDAO(this).getGroupInfo(id);
            if (group != null) {
                name = group.getGrpName();
            }
        } else {
            Contact contact = ContactService.getInstance().getContactFromContactID(id);
            if (contact != null) {
                name = contact.getDisplayName();
            }
        }
        openChat(this, id, isGroup, name);
    }

    /**
     * Opens a conversation with the extras ChatActivity reads.
     */
    public static void openChat(Context context, String id, boolean isGroup, String name) {
        // The extra keys must match what ChatActivity reads; the name is passed through
        // nullToEmpty before it is stored.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("ConversationID", id);
        intent.putExtra("IsGroup", isGroup);
        intent.putExtra("ConversationName", UtilTools.nullToEmpty(name));
        context.startActivity(intent);
    }

    private void refresh() {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
        // database query also runs on the UI thread.
        runOnUiThread(() -> {
            // Clearing and refilling replaces the whole list on each refresh, so a removed
            // conversation disappears too.
            mRecents.clear();
            mRecents.addAll(new ChatDAO(this).getRecentList(false));
            mAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads changes made in a chat while this screen was hidden; with the call in onCreate,
        // the first display queries twice.
        refresh();
    }

    @Override
    protected void onDestroy() {
        IMessageListener.eventListeners.remove(this);
        super.onDestroy();
    }

    @Override
    public void onEventBus(Event event) {
        String action = event.getAction();
        // Any action starting with "action_type_" also reloads the list, besides the pin and
        // clear-cache actions from ChatSettingActivity.
        if (ChatSettingActivity.ACTION_SWITCH_TOP.equals(action) || ChatSettingActivity.ACTION_CLEAR_CACHE.equals(action) || action.startsWith("action_type_")) {
            refresh();
        }
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_list_layout;
    }

    @Override
    public void messageUpdated(Message message, String orgJsonStr) {
        refresh();
    }

    @Override
    public void groupManageMessage(ChatGroupManageEvent groupManageEvent, String orgJsonStr) {
        refresh();
    }

    /**
     * Peer, user state and location updates are ignored, since no row shows them.
     */
    @Override
    public void peerStatusUpdated(UpdatePeerStateEvent.ParamsBean.ContentBean contentBean) {
    }

    @Override
    public void userStateUpdated(UpdateUserStateEvent.ParamsBean.ContentBean contentBean) {
    }

    @Override
    public void userLocationUpdated(LocationMessageEvent.ParamsBean.ContentBean userLocationBean) {
    }

    private class RecentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRecents.size();
        }

        @Override
        public ChatRecent getItem(int position) {
            return mRecents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only missing ones inflated, so every field below is set
            // on each call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.chat_list_item, parent, false);
            }
            ChatRecent recent = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_recent_name)).setText(recent.mRecentDisplayName);
            ((TextView) convertView.findViewById(R.id.tv_recent_message)).setText(
                    ChatService.getInstance().getChatMessageDisplayName(recent.mChatMimeType, recent.mLastMessage));
            ((TextView) convertView.findViewById(R.id.tv_recent_time)).setText(
                    DateUtil.getTimestampString(ChatListActivity.this, new Date(recent.mUpdateTime)));
            TextView unread = convertView.findViewById(R.id.tv_recent_unread);
            // The count is set even when hidden, so a recycled row never shows a stale number.
            unread.setText(String.valueOf(recent.UnreadCount));
            // The badge shows only when UnreadCount is above zero; zero or negative hides it.
            unread.setVisibility(recent.UnreadCount > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}

/*
 * Shows the expandable contact list and turns taps into chat screens. onCreate wires the list
 * layout to this activity as its click listener and to a ContactListPresenterImpl, then asks it to
 * refresh. Tapping a department member opens a one-to-one chat with that contact's id. Tapping the
 * group-chat entry lists the recent group conversations in a dialog and opens the chosen one as a
 * group chat.
 */
package io.dcloud.uniplugin.contact.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.chat.bean.ChatRecent;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.ui.BaseActivity;
import io.dcloud.uniplugin.chat.ui.ChatListActivity;
import io.dcloud.uniplugin.contact.impl.ContactListPresenterImpl;
import io.dcloud.uniplugin.contact.interfaces.IExpandedContactListListener;
import io.dcloud.uniplugin.contact.widget.EaseContactExpandedListLayout;

import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Departments with their contacts, and the group chats; a tap opens the conversation.
 */
public class ContactListActivity extends BaseActivity implements IExpandedContactListListener {
    private EaseContactExpandedListLayout mListLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session store is initialised before the presenter is created and the list is loaded.
        SessionManager.getInstance().init(getApplicationContext());
        setLeftIcon(v -> finish());
        setCenterText(getString(R.string.title_bar_center_text_contact_list));
        mListLayout = findViewById(R.id.contact_list);
        // Listener and presenter are both set before refreshList, so the first load already has
        // them.
        mListLayout.setItemClickListener(this);
        mListLayout.setPresenter(new ContactListPresenterImpl(this));
        mListLayout.refreshList();
    }

    @Override
    public void OnGroupChatItemClick() {
        // true selects group conversations. The names array is filled in the same order, so a
        // dialog index maps straight back to its ChatRecent; with no groups the dialog has no
        // items.
        List<ChatRecent> groups = new ChatDAO(this).getRecentList(true);
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = groups.get(i).mRecentDisplayName;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.em_friends_group_chat)
                .setItems(names, (dialog, which) -> ChatListActivity.openChat(this, groups.get(which).mRemoteParty, true, names[which]))
                .show();
    }

    @Override
    public void OnChildItemClick(int parentPos, int childPos) {
        Contact contact = mListLayout.getListAdapter().getChild(parentPos, childPos);
        // false marks a one-to-one chat; the contact's id is passed as the remote party and its
        // display name as the title.
        ChatListActivity.openChat(this, contact.get_id(), false, contact.getDisplayName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.contact_list_layout;
    }
}

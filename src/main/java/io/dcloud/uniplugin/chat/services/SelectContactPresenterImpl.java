/*
 * Presenter for a contact picker tied to one conversation. loadData builds the list for the
 * attached ISelectContactView and reports success or failure on the UI thread, and groupAddContact
 * and groupReduceContact pass the user's choices to ChatGroupService. With needRefresh true it
 * lists all contacts, checking and locking the login user (when there is no conversation) or the
 * current members. With needRefresh false it lists the group's members minus the login user, for
 * removal. attachView must come before loadData, since results go to mView.
 */
package io.dcloud.uniplugin.chat.services;

import android.content.Context;

import io.dcloud.uniplugin.base.EaseBasePresenter;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.base.database.ContactDAO;
import io.dcloud.uniplugin.base.interfaces.ILoadDataView;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.ui.listeners.ISelectContactView;

import java.util.ArrayList;
import java.util.List;

public class SelectContactPresenterImpl extends EaseBasePresenter {

    /**
     * An empty ID means there is no conversation, and loadData then shows all contacts.
     */
    public String conversitionID; //会话ID
    public boolean isGroup;
    private Context mContext;
    private ISelectContactView mView;
    private ChatDAO mChatDao;
    private ContactDAO mContactDao;
    /**
     * Current membership set by loadData and read by isInGroup when marking contacts.
     */
    private List<Contact> groupContacts = new ArrayList<>();

    public SelectContactPresenterImpl(Context context, String conversitionID, boolean isGroup) {
        this.mContext = context;
        this.conversitionID = conversitionID;
        this.isGroup = isGroup;
        this.mChatDao = new ChatDAO(context);
        this.mContactDao = new ContactDAO(context);
    }

    @Override
    public void attachView(ILoadDataView view) {
        // The view must implement ISelectContactView, or this cast throws ClassCastException.
        mView = (ISelectContactView) view;
    }

    @Override
    public void detachView() {
        mView = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        detachView();
    }

    public void loadData(boolean needRefresh) {
        List<Contact> list = new ArrayList<>();

        try {
            if (needRefresh) {
                if (UtilTools.isEmpty(conversitionID)) { //显示全部联系人
                    list = ContactService.getInstance().getAllContacts();
                    for (int i = 0; i < list.size(); i++) {
                        Contact peer = list.get(i);
                        // Only the first match is locked before the loop stops, so the login user
                        // shows as checked and cannot be unchecked.
                        if (peer.get_id().equals(SettingUtil.getInstance(mContext).getLoginUserID())) {
                            peer.setChecked(true);
                            peer.setCheckAble(false);
                            break;
                        }
                    }
                } else {

                    if (!isGroup) { //单聊
                        // In a one-to-one chat, membership is the chat peer plus the login user,
                        // both looked up by ID.
                        groupContacts.add(ContactService.getInstance().getContactFromContactID(conversitionID));
                        groupContacts.add(ContactService.getInstance().getContactFromContactID(SettingUtil.getInstance(mContext).getLoginUserID()));
                    } else { //群聊
                        groupContacts = mChatDao.getGroupUsers(conversitionID);
                    }


                    list = ContactService.getInstance().getAllContacts();
                    for (Contact peer : list) {
                        // Marks contacts in place; the list's order and size stay as
                        // getAllContacts returned them.
                        isInGroup(peer);
                    }
                }
            } else { //显示移除开关

                // Removal mode keeps the whole group in groupContacts but leaves the login user
                // out of the displayed list.
                List<Contact> tempList = mChatDao.getGroupUsers(conversitionID);
                groupContacts = tempList;
                for (Contact peer : tempList) {
                    if (!peer.get_id().equals(SettingUtil.getInstance(mContext).getLoginUserID())) {
                        list.add(peer);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the lookups ends the load with LoadContactFail, and
            // LoadContactSuccess is not called.
            runOnUI(() -> mView.LoadContactFail());
            return;
        }

        // Effectively final copy so the lambda can capture the list.
        List<Contact> finalList = list;
        runOnUI(() -> mView.LoadContactSuccess(finalList));
    }


    /**
     * 判断是否在群组内
     *
     * @param peer
     */
    private void isInGroup(Contact peer) {
        if (peer == null) {
            return;
        }
        // Membership is matched on getLeftPeer, not on the ID, so a contact without a left peer is
        // never marked.
        if (peer.getLeftPeer() == null) {
            return;
        }
        for (Contact p : groupContacts) {
            if (peer.getLeftPeer().equals(p.getLeftPeer())) {
                peer.setChecked(true);
                peer.setCheckAble(false);
            }
        }
    }

    public void groupAddContact(List<Contact> contacts) {
        // Outside a group, the chosen contacts form a new group; inside one, they are added to
        // conversitionID.
        if (!isGroup) { //单聊转群聊 - 创建群 - 开始群聊
            ChatGroupService.getInstance().addGroup(contacts);
        } else {
            ChatGroupService.getInstance().addGroupContract(conversitionID, contacts);
        }
    }

    public void groupReduceContact(List<Contact> contacts) {
        ChatGroupService.getInstance().reduceGroupContract(conversitionID, contacts);
    }

}

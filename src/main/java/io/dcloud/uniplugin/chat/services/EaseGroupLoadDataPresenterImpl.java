/*
 * Loads the member list for a conversation and reports it to the view through runOnUI. Callers set
 * conversitionID and isGroup before calling loadData. A group reads its members from the stored
 * group, and a one-to-one chat lists the peer and then the logged-in user.
 */
package io.dcloud.uniplugin.chat.services;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.base.database.ContactDAO;
import io.dcloud.uniplugin.chat.bean.Contact;

import java.util.ArrayList;
import java.util.List;

public class EaseGroupLoadDataPresenterImpl extends EaseGroupLoadDataPresenter {

    private ChatDAO mChatDao;
    private ContactDAO mContactDao;
    private Context mContext;
    /**
     * Both must be set before loadData or isConversationTop. An empty ID makes loadData report an
     * empty list as success.
     */
    public String conversitionID;
    public boolean isGroup;

    public EaseGroupLoadDataPresenterImpl(Context context) {
        mContext = context;
        mChatDao = new ChatDAO(context);
        mContactDao = new ContactDAO(context);
    }

    @Override
    public void loadData() {
        List<Contact> contactList = new ArrayList<>();
        try {
            Contact selfContact = mContactDao.getContactInfo(SettingUtil.getInstance(mContext).getLoginUserID());
            if (!TextUtils.isEmpty(conversitionID)) {
                if (isGroup) {
                    List<Contact> groupContacts = mChatDao.getGroupInfo(conversitionID).getContacts();
                    contactList.addAll(groupContacts);
                } else {
                    contactList.add(mContactDao.getContactInfo(conversitionID));
                    contactList.add(selfContact);
                }
            }
        } catch (Exception e) {
            // Any exception in the lookups reports its text to the view and returns, so success is
            // not also reported.
            e.printStackTrace();
            runOnUI(() -> mView.loadContactListFail(e.toString()));
            return;
        }
        runOnUI(() -> mView.loadContactListSuccess(contactList));
    }

    @Override
    public String getGroupName(String groupID) {
        return mChatDao.getGroupInfo(groupID).getGrpName();
    }

    @Override
    public boolean isConversationTop() {
        return mChatDao.isConversationTop(conversitionID);
    }
}

/*
 * Lazily created singleton around one ContactDAO. It passes contact and department imports, state
 * updates and lookups through to the DAO after dropping null or empty input.
 */
package io.dcloud.uniplugin.chat.services;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ContactDAO;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Department;
import io.dcloud.uniplugin.chat.websocket.event.UpdatePeerStateEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdateUserStateEvent;

import java.util.List;

public class ContactService {

    private ContactDAO contactDAO;

    private static ContactService sInstance;

    public static ContactService getInstance() {
        if (sInstance == null) {
            sInstance = new ContactService();
        }
        return sInstance;
    }

    private ContactService() {
        contactDAO = new ContactDAO(SessionManager.mContext);
    }


    /**
     * Null or empty lists are skipped, so the DAO import never runs with nothing to write.
     */
    public void importContacts(final List<Contact> list) {
        if (list != null && list.size() > 0) {
            contactDAO.importContactData(list);
        }
    }

    public void importDepartments(final List<Department> list) {
        if (list != null && list.size() > 0) {
            contactDAO.importDepartmentsData(list);
        }
    }

    /**
     * Null event content is ignored instead of being passed to the DAO, and updatePeerState does
     * the same.
     */
    public void updateContactState(UpdateUserStateEvent.ParamsBean.ContentBean contentBean) {
        if (contentBean != null) {
            contactDAO.updateContactsState(contentBean);
        }
    }

    public void updatePeerState(UpdatePeerStateEvent.ParamsBean.ContentBean contentBean) {
        if (contentBean != null) {
            contactDAO.updatePeerState(contentBean);
        }
    }

    /**
     * Returns null for an ID that UtilTools.isEmpty rejects, without querying, and otherwise the
     * DAO's result.
     */
    public Contact getContactFromContactID(String contactID) {
        if (UtilTools.isEmpty(contactID)) {
            return null;
        }
        return contactDAO.getContactInfo(contactID);
    }

    public Contact getContactFromPhoneNumber(String phoneNum) {
        if (UtilTools.isEmpty(phoneNum)) {
            return null;
        }
        return contactDAO.getContactInfoFromPhoneNumber(phoneNum);
    }

    /**
     * No input check here, so the result is whatever the DAO returns.
     */
    public List<Contact> getAllContacts() {
        return contactDAO.getAllContacts();
    }

}

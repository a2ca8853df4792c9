/*
 * Builds the data for the expandable contact list. The DAO fills the departments and, in a
 * parallel list, each department's contacts. An optional search filter then drops departments that
 * have no contacts, and a group-chat entry goes in front. loadData hands the result to the
 * attached view as success, no data or failure. The two lists stay index-aligned, so
 * contacts.get(i) belongs to departments.get(i).
 */
package io.dcloud.uniplugin.contact.impl;

import android.app.Activity;

import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.base.database.ContactDAO;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Department;

import java.util.ArrayList;

import uni.dcloud.io.uniplugin_module.R;

public class ContactListPresenterImpl extends ExpandedContactPresenter {

    /**
     * Activity used to build the ContactDAO and to read the group-chat label string.
     */
    public Activity mContext;

    public ContactListPresenterImpl(Activity context){
        mContext = context;
    }

    @Override
    public void loadData() {
        try{
            ArrayList<Department> departments = new ArrayList<>();
            ArrayList<ArrayList<Contact>> contacts = new ArrayList<>();
            // Same path as loadData(String) with a null filter. Because the group-chat entry is
            // always added, departments holds at least one entry once this call returns.
            getAllDepartmentsAndContacts(departments, contacts, null);
            if(departments.size() > 0){
                mView.loadContactListSuccess(departments, contacts);
            }else{
                mView.loadContactListNoData();
            }
        }catch(Exception e){
            e.printStackTrace();
            runOnUI(()->{
                mView.loadContactListFail(e.toString());
            });
        }
    }

    @Override
    public void loadData(String filter) {
        try{
            ArrayList<Department> departments = new ArrayList<>();
            ArrayList<ArrayList<Contact>> contacts = new ArrayList<>();
            getAllDepartmentsAndContacts(departments, contacts, filter);
            if(departments.size() > 0){
                mView.loadContactListSuccess(departments, contacts);
            }else{
                mView.loadContactListNoData();
            }
        }catch(Exception e){
            e.printStackTrace();
            runOnUI(()->{
                mView.loadContactListFail(e.toString());
            });
        }
    }

    /**
     * Fills both caller-owned lists in place. Old contents are cleared first so a repeated load
     * doesn't append to stale data.
     */
    public void getAllDepartmentsAndContacts(ArrayList<Department> departments, ArrayList<ArrayList<Contact>> contacts, String filter){

        if(departments != null && departments.size() > 0){
            departments.clear();
        }
        if(contacts != null && contacts.size() > 0){
            contacts.clear();
        }

        ContactDAO contactDAO = new ContactDAO(mContext);
        // 获取所有一级数据
        contactDAO.getAllDepartments(departments);
        // 获取每个部门下面的一级数据
        if(departments != null && departments.size() > 0)
            contactDAO.getAllContactsFromDepartments(departments, contacts, filter);
        // 过滤时去掉没有联系人的部门
        removeBlackData(departments, contacts, filter);

        // 群聊入口作为第一个分组
        Department groupChatDepartment = new Department();
        groupChatDepartment.setName(mContext.getString(R.string.em_friends_group_chat));
        groupChatDepartment.setPid("-1");
        // Either branch leaves the group-chat entry at index 0.
        if(departments.size() > 0){
            departments.add(0, groupChatDepartment);
        }else{
            departments.add(groupChatDepartment);
        }
        // An empty contact list at index 0 keeps contacts aligned with the group-chat department
        // just inserted.
        contacts.add(0, new ArrayList<Contact>());
    }

    /**
     * Acts only when the filter is not empty, and keeps just the departments whose contact list
     * has entries. For example, departments [A, B, C] with contacts [[x], [], [y, z]] become [A,
     * C] with [[x], [y, z]]. Results are written back into the same list objects, so the caller's
     * references stay valid.
     */
    private void removeBlackData(ArrayList<Department> departments, ArrayList<ArrayList<Contact>> contacts, String filter){
        if(UtilTools.isEmpty(filter)){
            return;
        }
        ArrayList<Department> keptDepartments = new ArrayList<>();
        ArrayList<ArrayList<Contact>> keptContacts = new ArrayList<>();
        // Iterates by the size of contacts and reads departments at the same index, so both lists
        // must be aligned.
        int count = contacts.size();
        for(int i = 0 ; i < count ; i ++){
            if(contacts.get(i) != null && contacts.get(i).size() > 0){
                keptDepartments.add(departments.get(i));
                keptContacts.add(contacts.get(i));
            }
        }
        departments.clear();
        contacts.clear();
        departments.addAll(keptDepartments);
        contacts.addAll(keptContacts);
    }
}

/*
 * Contract a contact presenter reports to. It has three load outcomes, plus refresh requests for
 * the whole list or a filtered one.
 */
package io.dcloud.uniplugin.contact.interfaces;

import io.dcloud.uniplugin.base.interfaces.ILoadDataView;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Department;

import java.util.ArrayList;

public interface IEaseContactExpandedListView extends ILoadDataView {

    void loadContactListSuccess(ArrayList<Department> departments, ArrayList<ArrayList<Contact>> contacts);
    void loadContactListNoData();
    void loadContactListFail(String err);
    void refreshList();
    void refreshList(String key);
}

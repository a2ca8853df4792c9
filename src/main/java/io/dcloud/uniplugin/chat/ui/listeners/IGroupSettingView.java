/*
 * Callbacks for the group settings screen: member list loaded or failed, and redraw.
 */
package io.dcloud.uniplugin.chat.ui.listeners;

import io.dcloud.uniplugin.base.interfaces.ILoadDataView;
import io.dcloud.uniplugin.chat.bean.Contact;

import java.util.List;

public interface IGroupSettingView extends ILoadDataView {
    void loadContactListSuccess(List<Contact> list);

    void loadContactListFail(String err);

    void refreshList();
}

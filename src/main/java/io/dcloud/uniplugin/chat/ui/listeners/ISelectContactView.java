/*
 * Callbacks for a contact picker: the loaded contacts, or a failure without detail.
 */
package io.dcloud.uniplugin.chat.ui.listeners;

import io.dcloud.uniplugin.base.interfaces.ILoadDataView;
import io.dcloud.uniplugin.chat.bean.Contact;

import java.util.List;

public interface ISelectContactView extends ILoadDataView {
    void LoadContactSuccess(List<Contact> contactList);

    void LoadContactFail();
}

/*
 * Click callbacks for the group-chat entry and for a contact by group and child position.
 */
package io.dcloud.uniplugin.contact.interfaces;

public interface IExpandedContactListListener {

    void OnGroupChatItemClick();
    void OnChildItemClick(int parentPos,  int childPos);
}

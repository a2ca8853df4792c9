package io.dcloud.uniplugin.chat.ui.listeners;

import io.dcloud.uniplugin.chat.bean.Contact;

/**
 * What the chat settings view asks its screen to do.
 */
public interface ISettingGroupPageListener {
    void clickUserIconAction(Contact contact);

    void clickChangeGroupName();

    void clickAddUserAction();

    void clickReduceUserAction();

    void deleteGroupAction(String groupID);

    void clearCacheAction(String sessionID);

    void switchChatToTop();
}

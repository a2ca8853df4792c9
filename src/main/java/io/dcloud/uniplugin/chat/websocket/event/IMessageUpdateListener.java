/*
 * Callback invoked with a single chat message once it has been updated.
 */
package io.dcloud.uniplugin.chat.websocket.event;

import io.dcloud.uniplugin.chat.bean.Message;

public interface IMessageUpdateListener {
    void onSingleMessageUpdated(Message message);
}

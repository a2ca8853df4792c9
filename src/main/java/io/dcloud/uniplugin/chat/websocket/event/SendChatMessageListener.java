/*
 * Reports whether an outgoing chat message was sent or failed.
 */
package io.dcloud.uniplugin.chat.websocket.event;

import io.dcloud.uniplugin.chat.bean.Message;

public interface SendChatMessageListener {
    void onSendSuccess(Message message);
    void onSendFailure(Message message);
}

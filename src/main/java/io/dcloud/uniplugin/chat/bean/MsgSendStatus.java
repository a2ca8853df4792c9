/*
 * Four named send states that a chat message can carry.
 */
package io.dcloud.uniplugin.chat.bean;

public enum MsgSendStatus {
    DEFAULT,
    SENDING,
    FAILED,
    SENT;
}

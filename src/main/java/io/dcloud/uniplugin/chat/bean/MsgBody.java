package io.dcloud.uniplugin.chat.bean;

/**
 * The typed part of a chat message, one subclass per message type.
 */
public abstract class MsgBody extends BaseBean {
}

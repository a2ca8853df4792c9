/*
 * Callback contract for receivers of chat, group-management, presence and location events pushed
 * from the socket.
 */
package io.dcloud.uniplugin.chat.websocket.event;

import io.dcloud.uniplugin.chat.bean.Message;

import java.util.ArrayList;

public interface IMessageListener {
    /**
     * Implicitly public static final: one shared registry, iterated by index when events arrive.
     */
    ArrayList<IMessageListener> eventListeners = new ArrayList<>();
    void messageUpdated(Message message , String orgJsonStr);
    void groupManageMessage(ChatGroupManageEvent groupManageEvent, String orgJsonStr);
    void peerStatusUpdated(UpdatePeerStateEvent.ParamsBean.ContentBean contentBean);
    void userStateUpdated(UpdateUserStateEvent.ParamsBean.ContentBean contentBean);
    void userLocationUpdated(LocationMessageEvent.ParamsBean.ContentBean UserLocationBean);
}

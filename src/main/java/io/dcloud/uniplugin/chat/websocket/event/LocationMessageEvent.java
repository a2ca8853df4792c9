package io.dcloud.uniplugin.chat.websocket.event;

/**
 * A pushed user location (subEvent "user.location").
 */
public class LocationMessageEvent {
    /**
     * No fields are mapped here, so parsing fills nothing in.
     */
    public static class ParamsBean {
        public static class ContentBean {
        }
    }
}

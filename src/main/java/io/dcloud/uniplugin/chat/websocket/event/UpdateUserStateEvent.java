package io.dcloud.uniplugin.chat.websocket.event;

/**
 * A pushed user state (subEvent "user.state"): a user and whether it is online (1) or not (0).
 */
public class UpdateUserStateEvent {
    public static class ParamsBean {
        public static class ContentBean {
            private String _id;
            /**
             * An int, so a missing key reads as 0, the same as offline.
             */
            private int status;

            public String get_id() {
                return _id;
            }

            public int getStatus() {
                return status;
            }
        }
    }
}

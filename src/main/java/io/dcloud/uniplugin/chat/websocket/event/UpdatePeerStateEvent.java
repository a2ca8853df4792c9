package io.dcloud.uniplugin.chat.websocket.event;

/**
 * A pushed peer status (subEvent "peer.status"): a SIP peer and its status.
 */
public class UpdatePeerStateEvent {
    public static class ParamsBean {
        public static class ContentBean {
            /**
             * Both map by field name and stay null when absent; status is a string here.
             */
            private String peer;
            private String status;

            public String getPeer() {
                return peer;
            }

            public String getStatus() {
                return status;
            }
        }
    }
}

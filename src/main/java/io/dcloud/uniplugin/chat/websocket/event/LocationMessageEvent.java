package io.dcloud.uniplugin.chat.websocket.event;

/**
 * A pushed user location (subEvent "user.location").
 */
public class LocationMessageEvent {
    private ParamsBean params;

    public ParamsBean getParams() {
        return params;
    }

    public static class ParamsBean {
        private ContentBean content;

        public ContentBean getContent() {
            return content;
        }

        public static class ContentBean {
            private String _id;
            private String lat;
            private String lng;

            public String get_id() {
                return _id;
            }

            public String getLat() {
                return lat;
            }

            public String getLng() {
                return lng;
            }
        }
    }
}

/*
 * Gson model for pushed chat messages. params carries the subEvent name, which tells a one-to-one
 * message from a group one, together with the content. Capitalised server keys are mapped onto the
 * content fields with SerializedName, while fromContact and its members go by their own field
 * names. Getters return what Gson filled: null for absent strings and 0 for an absent CreateTime.
 */
package io.dcloud.uniplugin.chat.websocket.event;

import com.google.gson.annotations.SerializedName;

/**
 * A pushed chat message: {"jsonrpc":"1.0","method":"event","params":{"subEvent":
 * "chat.p2p.message" or "chat.group.message","content":{...}}}.
 */
public class P2pMessageEvent {
    private ParamsBean params;

    public ParamsBean getParams() {
        return params;
    }

    public static class ParamsBean {
        private String subEvent;
        private ContentBean content;

        public String getSubEvent() {
            return subEvent;
        }

        public ContentBean getContent() {
            return content;
        }

        public static class ContentBean {
            @SerializedName("Command")
            private String command;
            @SerializedName("ChatMimeType")
            private String chatMimeType;
            @SerializedName("Content")
            private String content;
            @SerializedName("GroupID")
            private String groupID;
            @SerializedName("ReceiverID")
            private String receiverID;
            @SerializedName("CreateTime")
            private long createTime;
            private FromContactBean fromContact;

            public String getCommand() {
                return command;
            }

            public String getChatMimeType() {
                return chatMimeType;
            }

            public String getContent() {
                return content;
            }

            public String getGroupID() {
                return groupID;
            }

            public String getReceiverID() {
                return receiverID;
            }

            public long getCreateTime() {
                return createTime;
            }

            public FromContactBean getFromContact() {
                return fromContact;
            }
        }

        /**
         * Has the same three fields as ChatGroupManageEvent's ChatContact but is a separate class,
         * so the two are not interchangeable.
         */
        public static class FromContactBean {
            /**
             * The field name already matches the JSON key _id, so no annotation is needed; the
             * getter keeps the underscore.
             */
            private String _id;
            private String displayName;
            private String leftPeer;

            public String get_id() {
                return _id;
            }

            public String getDisplayName() {
                return displayName;
            }

            public String getLeftPeer() {
                return leftPeer;
            }
        }
    }
}

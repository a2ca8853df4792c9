/*
 * Gson model for the group-management push. The root holds params, params holds content, and
 * content holds the command, the group and the contact who made the change. ChatContact serves
 * both for the group's member list and for that author. Fields without an annotation are matched
 * by their own names, and absent keys leave the getters returning null.
 */
package io.dcloud.uniplugin.chat.websocket.event;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A pushed group change (subEvent "chat.group.manage"): the command, the group as it now is (or
 * the members added or removed) and who made the change.
 */
public class ChatGroupManageEvent {
    private Params params;

    public Params getParams() {
        return params;
    }

    public static class Params {
        private ContentInfo content;

        public ContentInfo getContent() {
            return content;
        }

        public static class ContentInfo {
            /**
             * The server sends this key capitalised; SerializedName maps it onto the lower-case
             * field.
             */
            @SerializedName("Command")
            private String command;
            private ChatGroup chatGroup;
            private ChatGroup.ChatContact fromContact;

            public String getCommand() {
                return command;
            }

            public ChatGroup getChatGroup() {
                return chatGroup;
            }

            public ChatGroup.ChatContact getFromContact() {
                return fromContact;
            }

            public static class ChatGroup {
                /**
                 * Maps the server's _id key; the name, creation time and contacts arrive under the
                 * field names.
                 */
                @SerializedName("_id")
                private String id;
                private String grpName;
                /**
                 * Kept as a String, unlike the numeric CreateTime of chat messages in
                 * P2pMessageEvent.
                 */
                private String createTime;
                private List<ChatContact> contacts;

                public String getId() {
                    return id;
                }

                public String getGrpName() {
                    return grpName;
                }

                public String getCreateTime() {
                    return createTime;
                }

                public List<ChatContact> getContacts() {
                    return contacts;
                }

                /**
                 * Nested in ChatGroup but also the type of ContentInfo.fromContact.
                 */
                public static class ChatContact {
                    @SerializedName("_id")
                    private String id;
                    private String displayName;
                    private String leftPeer;

                    public String getId() {
                        return id;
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
    }
}

/*
 * Models the reply that lists a user's contact groups: the common reply fields (Response,
 * ActionID, Message, Command, Succeed, Result) plus a list of ChatGroup entries. Each entry has
 * its id, name, creator, creation time and member Contacts. Every member is a plain accessor with
 * no validation, so each list stays null until it is set.
 */
package io.dcloud.uniplugin.chat.bean;

import java.util.List;

public class GetContactGroupsResponse {
    private String Response;
    private String ActionID;
    /**
     * Typed as Object, so it can hold text or a nested structure; callers must check its type.
     */
    private Object Message;
    private String Command;
    private boolean Succeed;
    /**
     * Result is an int kept apart from Succeed; nothing here ties the two together.
     */
    private int Result;
    /**
     * The name is lower-case, unlike the capitalised reply fields above.
     */
    private List<ChatGroup> chatGroups;

    public String getResponse() {
        return Response;
    }

    public void setResponse(String Response) {
        this.Response = Response;
    }

    public String getActionID() {
        return ActionID;
    }

    public void setActionID(String ActionID) {
        this.ActionID = ActionID;
    }

    public Object getMessage() {
        return Message;
    }

    public void setMessage(Object Message) {
        this.Message = Message;
    }

    public String getCommand() {
        return Command;
    }

    public void setCommand(String Command) {
        this.Command = Command;
    }

    public boolean isSucceed() {
        return Succeed;
    }

    public void setSucceed(boolean Succeed) {
        this.Succeed = Succeed;
    }

    public int getResult() {
        return Result;
    }

    public void setResult(int Result) {
        this.Result = Result;
    }

    public List<ChatGroup> getChatGroups() {
        return chatGroups;
    }

    public void setChatGroups(List<ChatGroup> chatGroups) {
        this.chatGroups = chatGroups;
    }

    /**
     * A static nested class, so instances exist without an outer response; its member list reuses
     * Contact.
     */
    public static class ChatGroup {
        private String _id;
        private String grpName;
        private String creator;
        /**
         * The creation time is kept as a String, with no parsing here.
         */
        private String createTime;
        private List<Contact> contacts;

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public String getGrpName() {
            return grpName;
        }

        public void setGrpName(String grpName) {
            this.grpName = grpName;
        }

        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public List<Contact> getContacts() {
            return contacts;
        }

        public void setContacts(List<Contact> contacts) {
            this.contacts = contacts;
        }
    }
}

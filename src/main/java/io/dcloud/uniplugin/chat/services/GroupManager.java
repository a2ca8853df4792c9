/*
 * Builds the HTTP command URIs for chat-group actions on the configured host and port. Each URI
 * starts with a shared head holding the command prefix, a random number, the session ID and the
 * logged-in user, and then adds the method name and its parameters. Group IDs and names are
 * URL-encoded, while member IDs go in as a comma-joined list.
 */
package io.dcloud.uniplugin.chat.services;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.chat.bean.Contact;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class GroupManager {

    /**
     * Host, port, session and user are read on every call, so a changed setting or a new login
     * shows up in the next URI.
     */
    private static String getHeadStr() {
        String uri = String.format("http://%s:%s/%s%s&SessionID=%s&User=%s",
                SettingUtil.getInstance(SessionManager.mContext).getHttpHost(),
                SettingUtil.getInstance(SessionManager.mContext).getHttpPort(),
                "command?callbackName=jQuery110209150196656119078_1405839805800&Command=Action&Action=GroupManager&ActionID=GroupManager",
                String.valueOf(Math.random()),
                SessionManager.getInstance().getString("LoginSessionID"),
                SettingUtil.getInstance(SessionManager.mContext).getLoginUserID());
        return  uri;
    }

    /**
     * Encodes the value as UTF-8 URL text, so Team A becomes Team+A. Null stays null and
     * String.format then prints it as the word null. If the charset were unsupported, the raw
     * value would be returned.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Joins contact IDs with commas and no trailing separator. IDs u1 and u2 give u1,u2, and an
     * empty list gives an empty string.
     */
    public static String getMembers(List<Contact> contacts) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            if (i != 0) {
                stringBuffer.append(",");
            }
            stringBuffer.append(contact.get_id());
        }
        return stringBuffer.toString();
    }

    public static String getAddGroupUri(String groupName, List<Contact> contacts) {
        String members = getMembers(contacts);
        String requestUri = String.format("%s&Method=AddChatGroup&Members=%s&GroupName=%s", getHeadStr(), members, encodeParam(groupName));
        return requestUri;
    }

    public static String getDeleteGroupUri(String groupID) {
        String requestUri = String.format("%s&Method=DeleteChatGroup&GroupID=%s", getHeadStr(), encodeParam(groupID));
        return requestUri;
    }

    public static String getUpdateGroupNameUri(String groupID, String groupName) {
        String requestUri = String.format("%s&Method=UpdateChatGroup&GroupID=%s&GroupName=%s", getHeadStr(), encodeParam(groupID), encodeParam(groupName));
        return requestUri;
    }

    public static String getAddGroupMembersUri(String groupID, List<Contact> contacts) {
        String members = getMembers(contacts);
        String requestUri = String.format("%s&Method=AddChatGroupMembers&GroupID=%s&Members=%s", getHeadStr(), encodeParam(groupID), members);
        return requestUri;
    }

    public static String getReduceGroupMembersUri(String groupID, List<Contact> contacts) {
        String members = getMembers(contacts);
        String requestUri = String.format("%s&Method=DeleteChatGroupMembers&GroupID=%s&Members=%s", getHeadStr(), encodeParam(groupID), members);
        return requestUri;
    }

}

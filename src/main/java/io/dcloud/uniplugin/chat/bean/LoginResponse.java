/*
 * Models the login reply: session identity (UserID, SessionID, Peer), the common reply fields, and
 * nested blocks. RegistInfoBean groups secret, the two names, FsIP and FsSipPort, and WsInfoBean
 * groups HeartbeatInterval, Path, Port and Passowrd. Talkback lists TalkBack entries and Contacts
 * lists Contact entries. Ports, the heartbeat interval and the timestamp are Strings, so callers
 * parse them themselves, and setters store references as given.
 */
package io.dcloud.uniplugin.chat.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 登录结果
 */

public class LoginResponse {
    /**
     * A static nested class, so it can be built on its own; all five fields are Strings.
     */
    public static class RegistInfoBean {

        private String secret;
        private String displayname;
        private String name;
        private String FsIP;
        /**
         * Kept as a String; converting it with Integer.parseInt throws on non-digit text.
         */
        private String FsSipPort;

        public void setFsIP(String FsIP) {
            this.FsIP = FsIP;
        }

        public String getFsIP() {
            return FsIP;
        }

        public void setFsSipPort(String FsSipPort) {
            this.FsSipPort = FsSipPort;
        }

        public String getFsSipPort() {
            return FsSipPort;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public String getDisplayname() {
            return displayname;
        }

        public void setDisplayname(String displayname) {
            this.displayname = displayname;
        }
    }


    public static class WsInfoBean {
        /**
         * A String even though it names an interval; nothing here parses or checks it.
         */
        private String HeartbeatInterval;
        private String Path;

        private String Port;
        private String Passowrd;

        public String getPath() {
            return Path;
        }

        public void setPath(String path) {
            Path = path;
        }

        public String getHeartbeatInterval() {
            return HeartbeatInterval;
        }

        public void setHeartbeatInterval(String heartbeatInterval) {
            HeartbeatInterval = heartbeatInterval;
        }

        public String getPort() {
            return Port;
        }

        public void setPort(String port) {
            Port = port;
        }


        public String getPassowrd() {
            return Passowrd;
        }

        public void setPassowrd(String passowrd) {
            Passowrd = passowrd;
        }
    }

    /**
     * Null until set, so a reply without this block leaves getWsInfo returning null.
     */
    private WsInfoBean WsInfo;

    public WsInfoBean getWsInfo() {
        return WsInfo;
    }

    public void setWsInfo(WsInfoBean wsInfo) {
        this.WsInfo = wsInfo;
    }

    private String Peer;

    public String getPeer() {
        return this.Peer;
    }

    public void setPeer(String Peer) {
        this.Peer = Peer;
    }

    /**
     * A String, not a number; no format is checked.
     */
    private String Timestamp;

    public String getTimestamp() {
        return this.Timestamp;
    }

    public void setTimestamp(String Timestamp) {
        this.Timestamp = Timestamp;
    }

    private boolean Succeed;

    public boolean isSucceed() {
        return Succeed;
    }

    public void setSucceed(boolean Succeed) {
        this.Succeed = Succeed;
    }

    /**
     * Separate from Succeed; nothing here derives one from the other.
     */
    private int Result;

    public int getResult() {
        return Result;
    }

    public void setResult(int Result) {
        this.Result = Result;
    }

    private String Response;

    public String getResponse() {
        return Response;
    }

    public void setResponse(String Response) {
        this.Response = Response;
    }

    private String ActionID;

    public String getActionID() {
        return ActionID;
    }

    public void setActionID(String ActionID) {
        this.ActionID = ActionID;
    }

    /**
     * The registration block, which stays null until set.
     */
    private RegistInfoBean RegistInfo;


    public RegistInfoBean getRegistInfo() {
        return RegistInfo;
    }

    public void setRegistInfo(RegistInfoBean registInfo) {
        this.RegistInfo = registInfo;
    }

    private String Command;

    public String getCommand() {
        return Command;
    }

    public void setCommand(String Command) {
        this.Command = Command;
    }

    private String UserID;

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    private String SessionID;

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String SessionID) {
        this.SessionID = SessionID;
    }

    /**
     * Message is a String here, while GetContactGroupsResponse types it as Object.
     */
    private String Message;

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public String getMessage() {
        return Message;
    }

    /**
     * The field name Talkback differs in case from the TalkBack class it holds.
     */
    private List<TalkBack> Talkback;

    public List<TalkBack> getTalkback() {
        return Talkback;
    }

    public void setTalkback(List<TalkBack> talkback) {
        this.Talkback = talkback;
    }

    /**
     * Reuses Contact, so its pid fallback and defaults apply to every contact in this list.
     */
    private List<Contact> Contacts;

    public List<Contact> getContacts() {
        return Contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.Contacts = contacts;
    }


    /**
     * Serializable, so an entry can be put into an Intent extra or Bundle; the KEY_ and TAG_
     * constants pair "*" with 10 and "#" with 11 for getDigit.
     */
    public static class TalkBack implements Serializable {
        public static final String KEY_STAR = "*";
        public static final String KEY_SHARP = "#";
        public static final int TAG_STAR = 10;
        public static final int TAG_SHARP = 11;

        public void setGetMiKey(String getMiKey) {
            this.getMiKey = getMiKey;
        }

        /**
         * Writes the _id field, which getId reads back.
         */
        public void setId(String _id) {
            this._id = _id;
        }

        public void setMeetme(String meetme) {
            this.meetme = meetme;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setReleaseMiKey(String releaseMiKey) {
            this.releaseMiKey = releaseMiKey;
        }

        private String _id;

        public String getId() {
            return _id;
        }

        /**
         * meetme, name, releaseMiKey and getMiKey are plain strings with no validation.
         */
        private String meetme;
        private String name;
        private String releaseMiKey;
        private String getMiKey;

        public String getMeetme() {
            return meetme;
        }

        public String getName() {
            return name;
        }

        public String getReleaseMiKey() {
            return releaseMiKey;
        }

        public String getGetMiKey() {
            return getMiKey;
        }


        /**
         * Maps one key to a number: "*" gives TAG_STAR (10), "#" gives TAG_SHARP (11), and any
         * other text goes to Integer.parseInt, so "7" gives 7 while "A" or null throws
         * NumberFormatException.
         */
        private int getDigit(String key) throws NumberFormatException {
            if (KEY_STAR.equals(key)) {
                return TAG_STAR;
            } else if (KEY_SHARP.equals(key)) {
                return TAG_SHARP;
            }
            return Integer.parseInt(key);
        }
    }
}

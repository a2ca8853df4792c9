/*
 * String keys and values used to read and build the JSON-RPC 1.0 messages exchanged over the chat
 * socket, grouped by where each appears: header fields, params fields, method names, event and
 * sub-event names, peer status values, sender fields and chat content types. The websocket state
 * classes match incoming maps against these with equals or switch, so each value must match the
 * server's spelling exactly, including case.
 */
package io.dcloud.uniplugin.chat.websocket.event;

public class JsonMsgConst {

    /**
     * Non-static inner classes serving only as namespaces; their compile-time constants can still
     * be used as switch case labels.
     */
    public class PeerStatus {
        public static final String BUSY = "busy";
        public static final String STANDBY = "standby";
        public static final String OFFLINE = "offline";

        public static final String KEYPEER = "peer";
        public static final String KEYSTATUS = "status";
    }

    public class Header {
        public static final String JSONRPC = "jsonrpc";

        public static final String METHOD = "method";

        public static final String RESULT = "result";
        public static final String ERROR = "error";

        public static final String PARAMS = "params";
        public static final String ID = "id";
    }

    public class Params {
        public static final String CONTENT = "content";
        public static final String SUBEVENT = "subEvent";
    }

    public class Value {
        public static final String JSONRPC_VERSION_1_0 = "1.0";
    }

    public class Method {
        public static final String LOGIN="login";
        public static final String HEARTBEAT = "heartbeat";
        public static final String EVENT = "event";
    }

    public class Content {
        public static final String EVENT = "Event";
        public static final String COMMAND = "Command";
    }

    public class EventType {
        /**
         * Although grouped as event types, these are matched against the subEvent param in the
         * running state, alongside the sub-event values.
         */
        public static final String ESLOLD = "esl.old";
        public static final String USER_LOCATION = "user.location";
    }

    public class SubEventType {
        public static final String CHANNELSTATUS = "ChannelStatus";
        public static final String PEER = "Peer";
        public static final String USER = "User";
        public static final String KICK = "Kick";
        public static final String PEERSTATUS = "peer.status";
        public static final String USERSTATE = "user.state";
        public static final String P2PMESSAGE = "chat.p2p.message";
        public static final String CHAT_GROUP_MANAGE  = "chat.group.manage";
        public static final String CHAT_GROUP_MESSAGE = "chat.group.message";
    }

    public class FromContact {
        public static final String DISPLAYNAME = "displayName";
        public static final String ID = "_id";
        public static final String LEFTPEER = "leftPeer";

    }

    public class ChatMimeType {
        public static final String TEXT = "Text";
        public static final String FILEPIC = "FilePic";
        public static final String FILEVIDEO = "FileVideo";
        public static final String FILEAUDIO = "FileAudio";
        public static final String FILEDATA = "FileData";
    }
}

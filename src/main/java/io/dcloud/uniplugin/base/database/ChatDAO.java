/*
 * Keeps the logged-in user's chat data in a local SQLite database: group records and their member
 * links, chat messages, and the set of pinned conversations. Each method takes the SQLiteDatabase
 * from the DatabaseHelper fetched in the constructor, builds SQL text in a StringBuilder, and
 * either runs it with execSQL or reads a Cursor into bean objects. Message content and group names
 * go through sqliteEscape on the way in and sqliteDeEscape on the way out. Values spliced into
 * quoted SQL literals go through escapeQuotes. Queries that depend on who is logged in read the
 * user ID from SettingUtil at call time. Most failures are caught, logged and turned into empty,
 * false or -1 results.
 */
package io.dcloud.uniplugin.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.dcloud.uniplugin.base.FileUtils;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.AudioMsgBody;
import io.dcloud.uniplugin.chat.bean.ChatRecent;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.FileMsgBody;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;
import io.dcloud.uniplugin.chat.bean.ImageMsgBody;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgSendStatus;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.bean.VideoMsgBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Keeps no cached rows of its own. Every call goes back to the database, so two instances built
 * from any Context see the same data.
 */
public class ChatDAO {

    /**
     * Log tag: the fully qualified class name.
     */
    private static String TAG = ChatDAO.class.getName();

    /**
     * Source of the SQLiteDatabase for every method. It is fetched once in the constructor and
     * asked for a connection on each call.
     */
    private DatabaseHelper mDatabaseHelper;

    /**
     * Used to reach SettingUtil for the logged-in user ID in the recent list, message paging, read
     * marking, group conversion and peer-delete methods, and to obtain the DatabaseHelper.
     */
    private Context context;

    public ChatDAO(Context context) {
        this.context = context;
        this.mDatabaseHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Writes every group row and its member links inside one transaction. setTransactionSuccessful
     * is reached only after the last statement, and endTransaction in finally rolls back
     * otherwise, so an exception part way through leaves none of this batch applied. REPLACE INTO
     * overwrites a row that collides on a unique key instead of failing, so importing the same
     * groups twice does not stop on duplicates.
     */
    public void importAllContactGroups(List<GetContactGroupsResponse.ChatGroup> contactGroups) {

        if (contactGroups == null || contactGroups.size() == 0) {
            return;
        }

        StringBuilder insertSql = new StringBuilder();

        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        // Started before the try, so endTransaction in finally always has a matching begin.
        mDatabase.beginTransaction();

        try {

            if (contactGroups != null && contactGroups.size() > 0) {

                for (GetContactGroupsResponse.ChatGroup group : contactGroups) {

                    // Null entries are skipped so that one missing element does not throw and roll
                    // back the whole import.
                    if (group == null) continue;

                    // 插入群信息
                    insertSql.setLength(0);
                    insertSql.append("REPLACE INTO [MessageGroups] ");
                    insertSql.append(" ( ");
                    insertSql.append("   GroupID ");
                    insertSql.append(" , GroupName ");
                    insertSql.append(" , CreateTime ");
                    insertSql.append(" , Creator ");
                    insertSql.append(" ) ");
                    insertSql.append(" VALUES ");
                    insertSql.append(" ( ? , ? , ? , ? ) ");
                    // The group name is passed through sqliteEscape even though it is bound as a
                    // parameter. The stored text is therefore in escaped form, which getGroupInfo
                    // and getRecentList undo with sqliteDeEscape when reading it back.
                    mDatabase.execSQL(insertSql.toString(),
                            new Object[]{group.get_id(), sqliteEscape(group.getGrpName()), group.getCreateTime(), group.getCreator()});

                    // 插入群用户
                    if (group.getContacts() != null && group.getContacts().size() > 0) {
                        for (Contact user : group.getContacts()) {
                            // The builder is shared by both statements. Resetting its length keeps
                            // the member statement from being appended to the previous group
                            // statement.
                            insertSql.setLength(0);
                            insertSql.append("REPLACE INTO [MessageGroupUsers] ");
                            insertSql.append(" ( ");
                            insertSql.append("   UserID_GroupID ");
                            insertSql.append(" , GroupID ");
                            insertSql.append(" , UserID ");
                            insertSql.append(" ) ");
                            insertSql.append(" VALUES ");
                            insertSql.append(" ( ? , ? , ? ) ");
                            // The link key is userID + "_" + groupID. For example, user u7 in
                            // group g3 gives u7_g3, so importing the same member again replaces
                            // that row instead of adding a second one. addGroupMembers builds the
                            // key the same way, so both paths hit the same row.
                            mDatabase.execSQL(insertSql.toString(), new Object[]{user.get_id() + "_" + group.get_id(), group.get_id(), user.get_id()});
                        }
                    }
                }
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {

            // Only logged. The caller gets no result to learn that the transaction was rolled
            // back.
            Log.d(TAG, "importAllContactGroups failed" + e.getLocalizedMessage());

        } finally {

            mDatabase.endTransaction();

        }

    }

    /**
     * 获取群或讨论组详细信息
     */
    public GetContactGroupsResponse.ChatGroup getGroupInfo(final String groupID) {

        // When no row matches, this freshly constructed ChatGroup is returned with its default
        // fields. Callers must check get_id() rather than null to tell that the group is missing.
        GetContactGroupsResponse.ChatGroup group = new GetContactGroupsResponse.ChatGroup();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT    GroupID  , GroupName  , CreateTime  , Creator ");
        sql.append("FROM MessageGroups ");

        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();
        // The ID is placed inside a quoted literal after escapeQuotes doubles its single quotes.
        // For example, a'b is written as 'a''b', which SQLite reads back as a'b.
        sql.append("WHERE MessageGroups.GroupID = '" + escapeQuotes(groupID) + "' ");
        Cursor c = null;

        try {

            c = mDatabase.rawQuery(sql.toString(), null);

            if (c != null && c.moveToFirst()) {

                group.set_id(DBHelper.getString(c, "GroupID"));
                // Reverses the sqliteEscape applied when the name was imported, so the caller sees
                // the name as it was entered.
                group.setGrpName(sqliteDeEscape(UtilTools.nullToEmpty(DBHelper.getString(c, "GroupName"))));
                group.setCreateTime(DBHelper.getString(c, "CreateTime"));
                group.setCreator(DBHelper.getString(c, "Creator"));

                // Members come from a second query. They are set only when at least one exists, so
                // a group without members keeps the bean's default contact list.
                List<Contact> users = getGroupUsers(groupID);

                if (users != null && users.size() > 0) {
                    group.setContacts(users);
                }

            }

        } catch (Exception e) {

            Log.d(TAG, "getGroupInfo failed : " + e.toString());

        } finally {

            c.close();
        }

        return group;
    }

    /**
     * 获取群或讨论组用户
     */
    public List<Contact> getGroupUsers(final String groupID) {

        // Returns an empty list when the group has no members or the query fails.
        List<Contact> users = new ArrayList<Contact>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT    ID  , LeftPeer  , DisplayName  , Type  , Pid ");
        sql.append("FROM Contacts ");
        // An inner join, so a user linked to the group but missing from Contacts is left out of
        // the result.
        sql.append("INNER JOIN MessageGroupUsers ON MessageGroupUsers.UserID = Contacts.ID ");

        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        sql.append("WHERE MessageGroupUsers.GroupID = '" + escapeQuotes(groupID) + "' ");
        Cursor c = null;

        try {

            c = mDatabase.rawQuery(sql.toString(), null);

            while (c != null && c.moveToNext()) {

                Contact user = new Contact();

                user.set_id(DBHelper.getString(c, "ID"));
                user.setLeftPeer(DBHelper.getString(c, "LeftPeer"));
                user.setDisplayName(DBHelper.getString(c, "DisplayName"));
                user.setType(DBHelper.getString(c, "Type"));
                user.setPid(DBHelper.getString(c, "Pid"));
                // Each returned contact gets the same default avatar resource; no picture column
                // is read.
                user.setPicId(R.drawable.contact_normal);

                users.add(user);
            }

        } catch (Exception e) {

            Log.d(TAG, "getGroupUsers failed : " + e.toString());

        } finally {
            c.close();
        }

        return users;
    }

    /**
     * 判断当前消息是否已经存在
     */
    public boolean isMessageExist(Message message) {

        // Treats a message as a duplicate only when every listed column matches. Each value must
        // therefore be built exactly as saveMessage stores it: GroupID through nullToEmpty,
        // ChatMimeType as the enum name, Content through nullToEmpty then sqliteEscape, and
        // CreateTime as the sent time number.
        boolean isExist = false;

        StringBuilder selectSql = new StringBuilder();
        selectSql.append("SELECT   COUNT(*) AS Exist ");
        selectSql.append(" FROM Messages ");

        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();
        selectSql.append("WHERE Messages.GroupID = '" + escapeQuotes(UtilTools.nullToEmpty(message.GroupID)) + "' ");
        selectSql.append("AND Messages.ReceiverID = '" + escapeQuotes(message.ReceiverID) + "' ");
        selectSql.append("AND Messages.SendUserID = '" + escapeQuotes(message.SendUserID) + "' ");
        selectSql.append("AND Messages.ChatMimeType = '" + message.getMsgType().name() + "' ");
        selectSql.append("AND Messages.SubEvent = '" + escapeQuotes(message.SubEvent) + "' ");
        selectSql.append("AND Messages.Command = '" + escapeQuotes(message.Command) + "' ");
        // Two escapes stack here. sqliteEscape turns one quote into two to match the stored text,
        // then escapeQuotes doubles again for the literal. A single ' becomes four quotes in the
        // SQL text, which SQLite reads as the two quotes actually stored.
        selectSql.append("AND Messages.Content = '" + escapeQuotes(sqliteEscape(UtilTools.nullToEmpty(message.Content))) + "' ");
        selectSql.append("AND Messages.CreateTime = '" + message.getSentTime() + "' ");
        Cursor c = null;

        try {
            c = mDatabase.rawQuery(selectSql.toString(), null);

            if (c == null) return false;

            // COUNT(*) yields one row even when nothing matches, so Exist is 0 for a new message.
            if (c.moveToFirst()) {
                isExist = ((DBHelper.getInt(c, "Exist")) > 0);
            }
        } catch (Exception ex) {
            Log.e(TAG, "isMessageExist failed : %s" + ex.toString());
        } finally {
            c.close();
        }

        return isExist;
    }

    /**
     * 保存一条聊天消息
     *
     * @return 新消息的行号，失败时为 -1
     */
    public int saveMessage(Message message) {

        // Returns -1 without writing when the message is null or its SubEvent is empty. Messages
        // without a SubEvent are never stored, and updateMessage applies the same rule.
        int msgID = -1;

        if (message == null) {
            return msgID;
        }

        if (UtilTools.isEmpty(message.SubEvent)) {
            return msgID;
        }

        StringBuilder insertSql = new StringBuilder();

        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            insertSql.setLength(0);
            insertSql.append("INSERT INTO [Messages] ");
            insertSql.append(" ( ");
            insertSql.append("   GroupID        ");
            insertSql.append(" , ReceiverID     ");
            insertSql.append(" , SendUserID     ");
            insertSql.append(" , SendUserName   ");
            insertSql.append(" , SendLeftPeer   ");
            insertSql.append(" , SocketMessageType    ");
            insertSql.append(" , ChatMimeType   ");
            insertSql.append(" , SubEvent       ");
            insertSql.append(" , Command        ");
            insertSql.append(" , Content        ");
            insertSql.append(" , LocalPath      ");
            insertSql.append(" , CreateTime     ");
            insertSql.append(" , Status         ");
            insertSql.append(" , MediaLength    ");
            insertSql.append(" , Thumbnail      ");
            insertSql.append(" , Unread         ");
            insertSql.append(" ) ");
            insertSql.append(" VALUES ");
            insertSql.append(" ( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? ) ; ");
            // All sixteen values are bound as strings, in the same order as the column list above.
            // Changing one list without the other shifts every later column. Unread is stored as 1
            // or 0 so that getRecentList can add the flags with SUM. Content still goes through
            // sqliteEscape so the read paths can de-escape it.
            mDatabase.execSQL(insertSql.toString(), new String[]{
                    UtilTools.nullToEmpty(message.GroupID),
                    message.ReceiverID,
                    message.SendUserID,
                    message.SendUserName,
                    message.SendLeftPeer,
                    message.SocketMessageType,
                    message.getMsgType().name(),
                    message.SubEvent,
                    message.Command,
                    sqliteEscape(UtilTools.nullToEmpty(message.Content)),
                    UtilTools.nullToEmpty(message.LocalPath),
                    String.valueOf(message.getSentTime()),
                    message.getSentStatus().name(),
                    String.valueOf(message.MediaLength),
                    message.Thumbnail,
                    (message.Unread ? "1" : "0")
            });

            // last_insert_rowid() reports the rowid of the last successful insert on this
            // connection. With FROM Messages it repeats that same value once per row in the table,
            // so only the first row is read.
            Cursor c = mDatabase.rawQuery("select last_insert_rowid() from Messages ", null);

            if (c != null && c.moveToFirst()) {
                msgID = c.getInt(0);

                Log.d(TAG, " ----------------------------------- save message success ------------------------------");
            }
            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "saveMessage Failed : " + e.getLocalizedMessage());
        }

        return msgID;
    }

    /**
     * 获取最近联系人列表，群或者点对点
     */
    public List<ChatRecent> getRecentList(boolean isGroup) {

        // Builds one ChatRecent per conversation. Rows are grouped by RemoteParty, so Unread is
        // the sum of the unread flags and CreateTime the newest message time. Ordering puts pinned
        // conversations first, earliest pinned on top, then the rest newest first.
        List<ChatRecent> recents = new ArrayList<ChatRecent>();

        StringBuilder querySql = new StringBuilder();

        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        String userId = SettingUtil.getInstance(context).getLoginUserID();

        // Starts from MessageGroups with a left join, so a group with no messages still appears,
        // with null message and time. Because the query has a single MAX aggregate, SQLite takes
        // the bare Content and ChatMimeType from the row holding that newest time, which gives the
        // preview of the last message.
        if (isGroup) {
            querySql.append("SELECT   ");
            querySql.append("  Messages.Content AS Message ");
            querySql.append(", 1 AS IsGroup ");
            querySql.append(", MAX(Messages.CreateTime) AS CreateTime ");
            querySql.append(", Messages.ChatMimeType AS ChatMimeType ");
            querySql.append(", MessageGroups.GroupID AS RemoteParty ");
            querySql.append(", MessageGroups.GroupName AS RecentDisplayName ");
            querySql.append(", SUM(Messages.Unread) AS Unread ");
            querySql.append(", CASE WHEN ConversationTops.ConversationID IS NULL THEN 0 ELSE 1 END AS IsTop ");
            querySql.append(", CASE WHEN ConversationTops.ConversationID IS NULL THEN 0 ELSE ConversationTops.TopTime END AS TopTime ");
            querySql.append("FROM MessageGroups ");
            querySql.append("LEFT JOIN Messages ON MessageGroups.GroupID = Messages.GroupID ");
            querySql.append("LEFT JOIN ConversationTops ON ConversationTops.ConversationID = MessageGroups.GroupID ");
            querySql.append("GROUP BY RemoteParty ");
            querySql.append(" ORDER BY IsTop DESC, TopTime ASC, CreateTime DESC ");
        } else {
            // Point-to-point and group rows both come from Messages here. For a group message,
            // RemoteParty is the group ID. Otherwise it is the sender when someone else sent it
            // and the receiver when the logged-in user did. With user u1, both u2 to u1 and u1 to
            // u2 give RemoteParty u2 and fold into one conversation.
            querySql.append("SELECT   ");
            querySql.append("  CASE WHEN Messages.GroupID IS NULL OR Messages.GroupID = '' THEN 0 ELSE 1 END AS IsGroup ");

            // 如果是自己发送的消息则取IM用户（即好友）的名字做为显示名称
            querySql.append(", CASE WHEN Messages.GroupID IS NOT NULL AND Messages.GroupID <> '' THEN MessageGroups.GroupName ");
            // An incoming message carries its sender's name. For an outgoing one, the name is
            // looked up in Contacts through the receiver ID joined below.
            querySql.append("        ELSE (CASE WHEN Messages.sendUserID <> '" + escapeQuotes(userId) + "' THEN Messages.SendUserName ");
            querySql.append("              ELSE Contacts.DisplayName END ) END AS RecentDisplayName ");

            querySql.append(", CASE WHEN Messages.GroupID IS NOT NULL AND Messages.GroupID <> '' THEN MessageGroups.GroupID ");
            querySql.append("        ELSE (CASE WHEN Messages.sendUserID <> '" + escapeQuotes(userId) + "' THEN Messages.SendUserID ");
            querySql.append("                   ELSE Messages.ReceiverID END ) END AS RemoteParty ");

            querySql.append(", Messages.Content AS Message ");
            querySql.append(", SUM(Messages.Unread) AS Unread ");
            querySql.append(", MAX(Messages.CreateTime) AS CreateTime ");
            querySql.append(", Messages.ChatMimeType AS ChatMimeType ");

            querySql.append(", CASE WHEN ConversationTops.ConversationID IS NULL THEN 0 ELSE 1 END AS IsTop ");
            querySql.append(", CASE WHEN ConversationTops.ConversationID IS NULL THEN 0 ELSE ConversationTops.TopTime END AS TopTime ");
            querySql.append("FROM Messages ");
            querySql.append("LEFT JOIN MessageGroups ON MessageGroups.GroupID = Messages.GroupID ");
            querySql.append("LEFT JOIN Contacts ON Contacts.ID = Messages.ReceiverID ");
            // The join uses the RemoteParty alias, so pinning is keyed by group ID or peer ID, the
            // same value changeConversationTop receives as conversationID.
            querySql.append("LEFT JOIN ConversationTops ON ConversationTops.ConversationID = RemoteParty ");
            // Rows without a sender, or whose content (the Message alias) is null or empty, do not
            // start or update a conversation.
            querySql.append("WHERE Messages.SendUserID <> '' ");
            querySql.append("AND Messages.SendUserID IS NOT NULL ");
            querySql.append("AND Message IS NOT NULL ");
            querySql.append("AND Message <> '' ");
            querySql.append("GROUP BY RemoteParty ");
            querySql.append(" ORDER BY IsTop DESC, TopTime ASC, CreateTime DESC ");
        }

        Cursor c = null;

        try {
            c = mDatabase.rawQuery(querySql.toString(), null);

            while (c != null && c.moveToNext()) {
                ChatRecent chatRecent = new ChatRecent();

                chatRecent.mRemoteParty = UtilTools.nullToEmpty(DBHelper.getString(c, "RemoteParty"));
                chatRecent.mRecentDisplayName = UtilTools.nullToEmpty(DBHelper.getString(c, "RecentDisplayName"));
                chatRecent.mLastMessage = sqliteDeEscape(UtilTools.nullToEmpty(DBHelper.getString(c, "Message")));
                // CreateTime is read as text and parsed into a long for the update time.
                chatRecent.mUpdateTime = UtilTools.parseLong(DBHelper.getString(c, "CreateTime"));
                chatRecent.isGroup = DBHelper.getBoolean(c, "IsGroup");
                chatRecent.UnreadCount = DBHelper.getInt(c, "Unread");

                chatRecent.isTop = DBHelper.getBoolean(c, "IsTop");

                chatRecent.topTime = DBHelper.getLong(c, "TopTime");

                // The stored type is matched by case-insensitive substring. The first MsgType
                // constant in declaration order whose name occurs in the text wins, and the field
                // is left unset when none matches.
                String msgType = UtilTools.nullToEmpty(DBHelper.getString(c, "ChatMimeType"));

                for (MsgType type : MsgType.values()) {
                    if (msgType.toLowerCase().contains(type.name().toLowerCase())) {
                        chatRecent.mChatMimeType = type;
                        break;
                    }
                }

                // Group conversations are kept only while the user is still linked to the group.
                // This costs one extra query per group row.
                if (chatRecent.isGroup) {
                    // 只保留当前用户所在的群
                    if (checkUserIsInGroup(chatRecent.mRemoteParty, userId)) {
                        recents.add(chatRecent);
                    }
                } else {
                    recents.add(chatRecent);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getRecentList failed : " + e.toString());
        } finally {
            if (c != null) c.close();
        }

        return recents;
    }

    public String getGroupCreator(final String groupID) {
        // Returns an empty string for an empty ID or when the query fails.
        String creator = "";

        if (UtilTools.isEmpty(groupID)) return creator;

        StringBuilder querySql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();
        querySql.append("SELECT MessageGroups.Creator ");
        querySql.append("FROM MessageGroups ");
        querySql.append("WHERE MessageGroups.GroupID = '" + escapeQuotes(groupID) + "' ");

        try {
            Cursor c = mDatabase.rawQuery(querySql.toString(), null);
            if (c != null && c.moveToFirst()) {
                creator = DBHelper.getString(c, "Creator");
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "getGroupCreator failed : " + e.toString());
        }

        return creator;
    }

    /**
     * 检查用户是否在群里
     */
    public boolean checkUserIsInGroup(final String groupID, final String userID) {

        // Empty group or user IDs return false without a query.
        if (UtilTools.isEmpty(groupID) || UtilTools.isEmpty(userID)) return false;

        boolean isInGroup = false;

        StringBuilder querySql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        querySql.append("SELECT MessageGroupUsers.UserID ");
        querySql.append("FROM MessageGroupUsers ");
        querySql.append("WHERE MessageGroupUsers.GroupID = '" + escapeQuotes(groupID) + "' ");
        Cursor c = null;

        try {
            c = mDatabase.rawQuery(querySql.toString(), null);

            List<String> list = new ArrayList<String>();

            while (c != null && c.moveToNext()) {
                // Every member ID is loaded and compared in Java with List.contains, which is an
                // exact, case-sensitive match.
                list.add(UtilTools.nullToEmpty(DBHelper.getString(c, "UserID")));
            }

            if (list.size() > 0 && list.contains(userID)) {
                isInGroup = true;
            }

        } catch (Exception e) {
            Log.d(TAG, "checkUserIsInGroup failed : " + e.toString());
        } finally {
            if (c != null) c.close();
        }

        return isInGroup;
    }

    public List<Message> getP2pOrGroupMessages(String groupID, String msgTo,
                                               int msgCount, long beforeTime) {

        // Pages backwards through one conversation, returning at most msgCount messages oldest
        // first. A non-empty groupID selects group mode and ignores msgTo. Otherwise the messages
        // exchanged between the logged-in user and msgTo are read, and only rows with no group ID
        // count. An empty list comes back when both IDs are empty.
        List<Message> messages = new ArrayList<Message>();

        if (UtilTools.isEmpty(msgTo) && UtilTools.isEmpty(groupID))
            return messages;

        StringBuilder querySql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        String userID = SettingUtil.getInstance(context).getLoginUserID();

        querySql.setLength(0);
        querySql.append("SELECT ");
        querySql.append("   Messages.MessageID ");
        querySql.append(" , Messages.GroupID        ");
        querySql.append(" , Messages.ReceiverID     ");
        querySql.append(" , Messages.SendUserID     ");
        querySql.append(" , Messages.SendUserName   ");
        querySql.append(" , Messages.SendLeftPeer   ");
        querySql.append(" , Messages.SocketMessageType    ");
        querySql.append(" , Messages.ChatMimeType   ");
        querySql.append(" , Messages.SubEvent       ");
        querySql.append(" , Messages.Command        ");
        querySql.append(" , Messages.Content        ");
        querySql.append(" , Messages.CreateTime     ");
        querySql.append(" , Messages.Status         ");
        querySql.append(" , Messages.LocalPath      ");
        querySql.append(" , Messages.MediaLength    ");
        querySql.append(" , Messages.Thumbnail      ");
        querySql.append("FROM Messages  ");

        if (!UtilTools.isEmpty(groupID)) {
            querySql.append("INNER JOIN MessageGroups ON MessageGroups.GroupID = Messages.GroupID ");
            querySql.append("WHERE MessageGroups.GroupID = '" + escapeQuotes(groupID) + "' ");
        } else {
            // The OR of the two directions is parenthesised, so the GroupID condition and the time
            // filter apply to both directions.
            querySql.append("WHERE (Messages.ReceiverID = '" + escapeQuotes(msgTo) + "' AND Messages.SendUserID = '" + escapeQuotes(userID) + "' ");
            querySql.append("   OR Messages.ReceiverID = '" + escapeQuotes(userID) + "' AND Messages.SendUserID = '" + escapeQuotes(msgTo) + "') ");
            querySql.append("AND (Messages.GroupID = '' OR Messages.GroupID IS NULL) ");
        }

        // beforeTime 0 means starting from the newest message. To load the next page, pass the
        // oldest loaded time. For example, passing 5000 returns only rows with CreateTime below
        // 5000.
        if (!(beforeTime == 0)) {
            // 如果有时间戳去掉戳后的数据
            querySql.append("AND (Messages.CreateTime) < '" + beforeTime
                    + "' ");
        }

        // Collapses to one row per MessageID any duplicates the join could produce.
        querySql.append("GROUP BY Messages.MessageID ");

        // 逆序取相反的消息指定条数，然后再逆序成为正常顺序
        querySql.append("ORDER BY Messages.CreateTime DESC ");

        // Example: with 50 stored messages and msgCount 20, the newest 20 (50 down to 31) are read
        // in descending order, and the reverse at the end returns them as 31 to 50.
        querySql.append("LIMIT '" + msgCount + "' ");

        Cursor c = null;

        try {
            c = mDatabase.rawQuery(querySql.toString(), null);

            while (c != null && c.moveToNext()) {
                Message message = new Message();
                message.Content = sqliteDeEscape(UtilTools.nullToEmpty(DBHelper
                        .getString(c, "Content")));
                message.GroupID = UtilTools.nullToEmpty(DBHelper.getString(c, "GroupID"));
                message.ReceiverID = UtilTools.nullToEmpty(DBHelper.getString(c, "ReceiverID"));
                message.SendUserID = UtilTools.nullToEmpty(DBHelper.getString(c, "SendUserID"));
                message.SendUserName = UtilTools.nullToEmpty(DBHelper.getString(c, "SendUserName"));
                message.SendLeftPeer = UtilTools.nullToEmpty(DBHelper.getString(c, "SendLeftPeer"));
                message.SocketMessageType = UtilTools.nullToEmpty(DBHelper.getString(c, "SocketMessageType"));
                message.SubEvent = UtilTools.nullToEmpty(DBHelper.getString(c, "SubEvent"));
                message.Command = UtilTools.nullToEmpty(DBHelper.getString(c, "Command"));
                message.LocalPath = UtilTools.nullToEmpty(DBHelper.getString(c, "LocalPath"));
                message.MediaLength = UtilTools.parseInt(UtilTools.emptyToZero(DBHelper.getString(c, "MediaLength")));
                message.Thumbnail = UtilTools.nullToEmpty(DBHelper.getString(c, "Thumbnail"));
                // A new random UUID is generated on every load, so it differs between reads of the
                // same row. MessageID, set next, is the stable key that updateMessage matches on.
                message.setUuid(UUID.randomUUID() + "");//生成本地唯一ID
                message.setMsgId(DBHelper.getInt(c, "MessageID") + "");

                String time = UtilTools
                        .emptyToZero(DBHelper.getString(c, "CreateTime"));
                message.setSentTime(UtilTools.parseLong(time));

                for (MsgType type : MsgType.values()) {
                    if (DBHelper.getString(c, "ChatMimeType")
                            .toLowerCase()
                            .contains(type.name().toLowerCase())) {
                        message.setMsgType(type);
                        break;
                    }
                }

                for (MsgSendStatus status : MsgSendStatus.values()) {
                    if (DBHelper.getString(c, "Status").equalsIgnoreCase(
                            status.name())) {
                        message.setSentStatus(status);
                    }
                }
                // After a reload, only SENT keeps its status. Any other stored status is reported
                // as FAILED.
                if (!message.getSentStatus().equals(MsgSendStatus.SENT)) {
                    // 未发送成功的都视为发送失败
                    message.setSentStatus(MsgSendStatus.FAILED);
                }

                // Own messages get right as sender side and left as target side; everyone else's
                // get the opposite.
                if (message.SendUserID.equals(SettingUtil.getInstance(context)
                        .getLoginUserID())) {
                    // 自己发送的
                    message.setSenderId("right");
                    message.setTargetId("left");
                } else {
                    message.setSenderId("left");
                    message.setTargetId("right");
                }

                // A message with content builds its own body through getMessageBody(). Only
                // content-less rows whose LocalPath points to an existing file get a body built
                // here from LocalPath, Thumbnail and MediaLength.
                if (!UtilTools.isEmpty(message.Content)) {
                    message.getMessageBody();
                } else {
                    if (!UtilTools.isEmpty(message.LocalPath)) {
                        // If the file has been deleted, the message is returned without a body.
                        File f = new File(message.LocalPath);

                        if (f.exists()) {
                            switch (message.getMsgType()) {
                                case FilePic:
                                    ImageMsgBody imageMsgBody = new ImageMsgBody();
                                    imageMsgBody.setLocalPath(message.LocalPath);
                                    imageMsgBody.setThumbPath(message.Thumbnail);

                                    message.setBody(imageMsgBody);

                                    break;
                                case FileVideo:
                                    VideoMsgBody videoMsgBody = new VideoMsgBody();
                                    videoMsgBody.setLocalPath(message.LocalPath);
                                    videoMsgBody.setExtra(message.Thumbnail); // 用extra保存视频缩略图

                                    message.setBody(videoMsgBody);
                                    break;
                                case FileAudio:
                                    AudioMsgBody audioMsgBody = new AudioMsgBody();
                                    audioMsgBody.setLocalPath(message.LocalPath);
                                    // The stored MediaLength is reused as the audio duration.
                                    audioMsgBody.setDuration(message.MediaLength);

                                    message.setBody(audioMsgBody);
                                    break;
                                case FileData:
                                    FileMsgBody fileMsgBody = new FileMsgBody();
                                    fileMsgBody.setLocalPath(message.LocalPath);
                                    // Name and size are read from the file on disk at load time,
                                    // not from the database.
                                    fileMsgBody.setDisplayName(FileUtils.getFileName(message.LocalPath));
                                    fileMsgBody.setSize(FileUtils.getFileLength(message.LocalPath));

                                    message.setBody(fileMsgBody);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                messages.add(message);
            }
        } catch (Exception e) {
            Log.d(TAG, "getP2pOrGroupMessages failed : " + e.toString());
        } finally {
            if (c != null) c.close();
        }

        Collections.reverse(messages);// 逆序一下，返回的时候正序返回

        return messages;
    }

    public void updateMessage(Message message) {

        // Rewrites status, content, path, length, thumbnail and unread flag of the single row
        // whose MessageID equals getMsgId(). The message must carry that ID, and one with an empty
        // SubEvent is ignored, as in saveMessage.
        if (message == null) return;

        if (UtilTools.isEmpty(message.SubEvent)) {
            return;
        }

        StringBuilder updateSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            updateSql.append("UPDATE Messages SET ");
            updateSql.append("Status = '" + message.getSentStatus().name()
                    + "' ");
            // Escaped twice, like the lookup in isMessageExist: sqliteEscape gives the stored form
            // and escapeQuotes protects the literal.
            updateSql.append(" , Content = '"
                    + escapeQuotes(sqliteEscape(UtilTools.nullToEmpty(message.Content)))
                    + "' ");
            updateSql.append(" , LocalPath = '" + escapeQuotes(UtilTools.nullToEmpty(message.LocalPath))
                    + "' ");
            updateSql.append(" , MediaLength = '" + message.MediaLength
                    + "' ");
            updateSql.append(" , Thumbnail = '" + escapeQuotes(UtilTools.nullToEmpty(message.Thumbnail))
                    + "' ");
            updateSql.append(" , Unread = '" + (message.Unread ? "1" : "0")
                    + "' ");
            updateSql.append("WHERE Messages.MessageID = '"
                    + escapeQuotes(message.getMsgId()) + "' ");

            mDatabase.execSQL(updateSql.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "updateMessage failed : " + e.toString());
        }
    }

    /**
     * 消息已读
     */
    public void readGroupAction(String remoteParty, boolean isGroup) {

        // Sets Unread to 0 for a whole conversation: every row of the group, or both directions
        // between the logged-in user and the peer.
        StringBuilder updateSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        String userID = SettingUtil.getInstance(context).getLoginUserID();

        if (!isGroup) {
            // 点对点
            updateSql.append("UPDATE Messages SET Unread = '0' ");
            // AND binds tighter than OR, so each receiver and sender pair is matched as a unit:
            // the user receiving from the peer, or the peer receiving from the user.
            updateSql.append("WHERE Messages.ReceiverID = '" + escapeQuotes(userID) + "' AND Messages.SendUserID = '" + escapeQuotes(remoteParty) + "' ");
            updateSql.append("   OR Messages.ReceiverID = '" + escapeQuotes(remoteParty) + "' AND Messages.SendUserID = '" + escapeQuotes(userID) + "' ");
        } else {
            updateSql.append("UPDATE Messages SET Unread = '0' ");
            updateSql.append("WHERE Messages.GroupID = '" + escapeQuotes(remoteParty) + "' ");
        }

        try {
            mDatabase.execSQL(updateSql.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "readGroupAction failed : " + e.toString());
        }

    }

    /**
     * 点对点消息变成群消息
     */
    public void updateMessageToGroup(String groupID, String contactID) {

        // Moves existing point-to-point history with contactID into groupID and clears ReceiverID.
        // Afterwards these rows appear under the group in getRecentList and getP2pOrGroupMessages
        // and no longer in the one-to-one thread. Empty IDs are ignored.
        if (UtilTools.isEmpty(groupID) || UtilTools.isEmpty(contactID))
            return;

        StringBuilder updateSql = new StringBuilder();
        updateSql.append("UPDATE Messages SET ");
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        String userID = SettingUtil.getInstance(context).getLoginUserID();

        try {
            updateSql.append("   GroupID = '" + escapeQuotes(groupID) + "' ");

            updateSql.append(" , ReceiverID = ''");

            // Only rows not already in a group are moved, so messages of other groups stay where
            // they are.
            updateSql.append(" WHERE (Messages.GroupID = '' OR Messages.GroupID IS NULL) ");
            updateSql.append("    AND ((Messages.ReceiverID = '" + escapeQuotes(contactID) + "' AND Messages.SendUserID = '" + escapeQuotes(userID) + "' ) ");
            updateSql.append("       OR (Messages.ReceiverID = '" + escapeQuotes(userID) + "' AND Messages.SendUserID = '" + escapeQuotes(contactID) + "')) ");
            mDatabase.execSQL(updateSql.toString());

        } catch (Exception e) {
            Log.d(TAG, "updateMessageToGroup_failed : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 删除群组 返回 true 代表成功
     */
    public boolean deleteGroupAction(String groupID) {

        // Removes member links, then messages, then the group row. Returns true only after all
        // three statements have run; an exception stops at the failing statement and returns
        // false.
        if (UtilTools.isEmpty(groupID)) {
            return false;
        }

        boolean isSuccess = false;

        StringBuilder deleteSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            deleteSql.setLength(0);
            deleteSql.append(" DELETE FROM MessageGroupUsers ");
            deleteSql.append("WHERE MessageGroupUsers.GroupID = '" + escapeQuotes(groupID) + "' ");
            mDatabase.execSQL(deleteSql.toString());

            deleteSql.setLength(0);
            deleteSql.append(" DELETE FROM Messages ");
            deleteSql.append("WHERE Messages.GroupID = '" + escapeQuotes(groupID) + "' ");
            mDatabase.execSQL(deleteSql.toString());

            deleteSql.setLength(0);
            deleteSql.append(" DELETE FROM MessageGroups ");
            deleteSql.append("WHERE MessageGroups.GroupID = '" + escapeQuotes(groupID) + "' ");
            mDatabase.execSQL(deleteSql.toString());

            isSuccess = true;
        } catch (Exception e) {
            Log.d(TAG, "deleteGroupAction_Failed : " + e.toString());
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * 更新群名称
     */
    public void updateGroupName(String groupID, String groupName) {

        if (UtilTools.isEmpty(groupID)) {
            return;
        }

        StringBuilder updateSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            updateSql.setLength(0);
            // The name goes through sqliteEscape before it is placed in the statement, and
            // getGroupInfo de-escapes it when reading.
            updateSql.append("UPDATE MessageGroups SET GroupName = '" + sqliteEscape(groupName) + "' ");
            updateSql.append("WHERE MessageGroups.GroupID = '" + escapeQuotes(groupID) + "' ");
            mDatabase.execSQL(updateSql.toString());

        } catch (Exception e) {
            Log.d(TAG, "updateGroupName_Failed : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 根据群id删除群成员
     */
    public void deleteGroupMembers(List<Contact> contacts, String groupID) {

        // Builds an SQL IN list of quoted, escaped IDs; contacts a and b give 'a','b'. Only the
        // links to this group are removed; Contacts rows stay.
        if (contacts == null || contacts.size() == 0) return;

        String ids = "";
        for (int i = 0; i < contacts.size(); i++) {
            if (i != 0) ids += ",";
            ids += "'" + escapeQuotes(contacts.get(i).get_id()) + "'";
        }

        StringBuilder deleteSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            deleteSql.append("DELETE FROM MessageGroupUsers ");
            deleteSql.append("WHERE MessageGroupUsers.GroupID = '" + escapeQuotes(groupID) + "' ");
            deleteSql.append("AND MessageGroupUsers.UserID IN (" + ids + ") ");
            mDatabase.execSQL(deleteSql.toString());

        } catch (Exception e) {
            Log.d(TAG, "deleteGroupMembers_Failed : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 删除群组聊天记录
     */
    public boolean deleteGroupMessages(String groupID) {
        // Removes the group's messages only. The group row and its members stay, so the group
        // still appears in getRecentList with no last message.
        boolean isSuccess;

        StringBuilder deleteSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            deleteSql.append("DELETE FROM Messages ");
            deleteSql.append("WHERE Messages.GroupID = '" + escapeQuotes(groupID) + "' ");
            mDatabase.execSQL(deleteSql.toString());

            isSuccess = true;
        } catch (Exception e) {
            Log.d(TAG, "deleteGroupMembers_Failed : " + e.toString());
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * 删除离开列表项对应的聊天记录
     */
    public boolean deleteMessagesFromUserID(String leftPeer) {

        // Deletes both directions of the one-to-one history between the logged-in user and
        // leftPeer. Returns true once the statement runs, even if no row matched.
        String userID = SettingUtil.getInstance(context).getLoginUserID();

        boolean isSuccess;

        StringBuilder deleteSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            deleteSql.append("DELETE FROM Messages ");
            deleteSql.append("WHERE Messages.SendUserID = '" + escapeQuotes(leftPeer) + "' AND Messages.ReceiverID = '" + escapeQuotes(userID) + "' ");
            deleteSql.append("   OR   Messages.SendUserID = '" + escapeQuotes(userID) + "' AND Messages.ReceiverID = '" + escapeQuotes(leftPeer) + "' ");
            mDatabase.execSQL(deleteSql.toString());

            isSuccess = true;
        } catch (Exception e) {
            Log.d(TAG, "deleteMessagesFromUserID_Failed : " + e.toString());
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * 增加群成员 使用replace方法，新增或编辑只需要调用一次sql
     */
    public void addGroupMembers(List<Contact> contacts, String groupID) {

        // Uses the same UserID_GroupID key format as importAllContactGroups, so REPLACE turns
        // re-adding an existing member into an overwrite. All inserts share one transaction and
        // are kept only if every one succeeds.
        if (contacts == null || contacts.size() == 0) return;

        StringBuilder insertSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        mDatabase.beginTransaction();

        try {
            for (Contact user : contacts) {
                insertSql.setLength(0);
                insertSql.append("REPLACE INTO [MessageGroupUsers] ");
                insertSql.append(" ( ");
                insertSql.append("   UserID_GroupID ");
                insertSql.append(" , GroupID ");
                insertSql.append(" , UserID ");
                insertSql.append(" ) ");
                insertSql.append(" VALUES ");
                insertSql.append(" ( ? , ? , ? ) ");
                mDatabase.execSQL(insertSql.toString(), new Object[]{user.get_id() + "_" + groupID, groupID, user.get_id()});
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "addGroupMembers_Failed : " + e.toString());
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }
    }


    /**
     * 获取会话的置顶时间
     */
    public long getTopTime(final String conversationID) {

        // Returns 0 when the conversation is not pinned. With several matching rows, the last one
        // read wins.
        StringBuilder querySql = new StringBuilder();
        querySql.append("SELECT  TopTime ");
        querySql.append("FROM ConversationTops ");
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();
        querySql.append("WHERE ConversationTops.ConversationID = '" + escapeQuotes(conversationID) + "' ");

        Cursor c = null;

        long time = 0;

        try {
            c = mDatabase.rawQuery(querySql.toString(), null);

            while (c != null && c.moveToNext()) {
                time = DBHelper.getLong(c, "TopTime");
            }
        } catch (Exception e) {
            Log.d(TAG, "getTopTime failed : " + e.toString());
        } finally {
            if (c != null) c.close();
        }

        return time;
    }

    /**
     * 会话是否上置
     */
    public boolean isConversationTop(final String conversationID) {

        // True when at least one pin row exists for the ID.
        StringBuilder querySql = new StringBuilder();
        querySql.append("SELECT  COUNT(ID) AS Count ");
        querySql.append("FROM ConversationTops ");
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();
        querySql.append("WHERE ConversationTops.ConversationID = '" + escapeQuotes(conversationID) + "' ");

        Cursor c = null;

        boolean isTop = false;

        try {
            c = mDatabase.rawQuery(querySql.toString(), null);

            if (c != null && c.moveToFirst()) {
                isTop = (DBHelper.getInt(c, "Count")) > 0;
            }
        } catch (Exception e) {
            Log.d(TAG, "isConversationTop failed : " + e.toString());
        } finally {
            if (c != null) c.close();
        }

        return isTop;
    }

    /**
     * 设置或取消会话置顶
     */
    public boolean changeConversationTop(boolean isTop, final String conversationID) {

        // Idempotent in both directions. Pinning an already pinned conversation returns true
        // without touching its time, so its place among pinned items is kept. Unpinning one that
        // is not pinned returns false. An empty ID returns false.
        if (UtilTools.isEmpty(conversationID))
            return false;

        StringBuilder executeSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        // Checked first so that pinning never adds a second row for the same conversation.
        boolean wasTop = isConversationTop(conversationID);

        if (isTop) {
            if (wasTop) return true;

            // 如果是置顶操作 但是当前并不是topId 则添加到表即可
            executeSql.setLength(0);
            executeSql.append("INSERT INTO [ConversationTops] ");
            executeSql.append(" ( ");
            executeSql.append("   ConversationID        ");
            executeSql.append(" , TopTime     ");
            executeSql.append(") ");
            executeSql.append(" VALUES ");
            executeSql.append(" ( ? , ? ) ; ");

            try {
                // The pin time is the current epoch milliseconds. getRecentList sorts it
                // ascending, so a newly pinned conversation goes below those pinned earlier.
                mDatabase.execSQL(executeSql.toString(), new String[]{
                        conversationID, String.valueOf(new Date().getTime())
                });
            } catch (Exception e) {
                Log.d(TAG, "AddConversationTop failed : " + e.toString());
                return false;
            }
        } else {
            if (!wasTop) return false;

            // 如果是取消置顶 但是此条并是置顶 则从置顶表去掉
            executeSql.setLength(0);
            executeSql.append("DELETE FROM ConversationTops ");
            executeSql.append("WHERE ConversationID = '" + escapeQuotes(conversationID) + "' ");

            try {
                mDatabase.execSQL(executeSql.toString());
            } catch (Exception e) {
                Log.d(TAG, "RemoveConversationTop failed : " + e.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * 检查群或讨论组是否存在
     */
    public boolean isGroupExist(String groupID) {
        boolean isExist = false;

        // Empty IDs return false without a query.
        if (UtilTools.isEmpty(groupID)) return false;

        StringBuilder querySql = new StringBuilder();
        querySql.append("SELECT  COUNT(GroupID) AS Count FROM MessageGroups ");

        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();
        querySql.append("WHERE MessageGroups.GroupID = '" + escapeQuotes(groupID) + "' ");

        Cursor c = null;

        try {
            c = mDatabase.rawQuery(querySql.toString(), null);

            if (c != null && c.moveToFirst()) {
                isExist = (DBHelper.getInt(c, "Count")) > 0;
            }
        } catch (Exception e) {
            Log.d(TAG, "isGroupExist failed : " + e.toString());
        } finally {
            if (c != null) c.close();
        }

        return isExist;
    }

    /**
     * 清空聊天数据
     */
    public void clearData() {

        // Empties seven tables one statement at a time without a transaction. An exception stops
        // at the failing table and is only logged. The list includes Contacts, Departments and
        // TalkBacks, which this class reads or joins but never writes.
        StringBuilder executeSql = new StringBuilder();
        SQLiteDatabase mDatabase = mDatabaseHelper.getConnection();

        try {
            executeSql.setLength(0);
            executeSql.append(" DELETE FROM MessageGroups");
            mDatabase.execSQL(executeSql.toString());

            executeSql.setLength(0);
            executeSql.append(" DELETE FROM MessageGroupUsers ");
            mDatabase.execSQL(executeSql.toString());

            executeSql.setLength(0);
            executeSql.append(" DELETE FROM Messages ");
            mDatabase.execSQL(executeSql.toString());

            executeSql.setLength(0);
            executeSql.append(" DELETE FROM Contacts ");
            mDatabase.execSQL(executeSql.toString());

            executeSql.setLength(0);
            executeSql.append(" DELETE FROM Departments ");
            mDatabase.execSQL(executeSql.toString());

            executeSql.setLength(0);
            executeSql.append(" DELETE FROM TalkBacks ");
            mDatabase.execSQL(executeSql.toString());

            executeSql.setLength(0);
            executeSql.append(" DELETE FROM ConversationTops ");
            mDatabase.execSQL(executeSql.toString());

        } catch (Exception e) {
            Log.d(TAG, "clearData_Failed : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 单引号加倍，使值可安全放入 SQL 字符串字面量
     */
    private static String escapeQuotes(Object value) {
        // String.valueOf turns null into the text null, so a null ID is compared against that
        // literal word rather than SQL NULL. For example, O'Neil becomes O''Neil.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 数据库转义
     */
    public static String sqliteEscape(String message) {
        //  / -> //
        //  ' -> ''
        //  [ -> /[
        //  ] -> /]
        //  % -> /%
        //  & -> /&
        //  _ -> /_
        //  ( -> /(
        //  ) -> /)
        return message.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]").replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(").replace(")", "/)");
    }

    /**
     * 数据库反转义
     */
    public static String sqliteDeEscape(String message) {
        //  // -> /
        //  '' -> '
        //  /[ -> [
        //  /] -> ]
        //  /% -> %
        //  /& -> &
        //  /_ -> _
        //  /( -> (
        //  /) -> )
        return message.replace("//", "/").replace("''", "'").replace("/[", "[").replace("/]", "]").replace("/%", "%").replace("/&", "&").replace("/_", "_").replace("/(", "(").replace("/)", ")");
    }

}

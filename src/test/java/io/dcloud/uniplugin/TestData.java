/*
 * Builds the shared starting state for the Robolectric tests. loggedIn closes the chat database,
 * deletes its folder and records the login user. importThreeContacts, contact and text create
 * contacts and stored-message objects, and pushed writes a raw socket frame. layout and deleteTree
 * support view and file handling. Each test shown calls loggedIn, directly or through a seed
 * method, before it writes any data.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.view.View;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.database.DatabaseHelper;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgSendStatus;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.bean.TextMsgBody;
import io.dcloud.uniplugin.chat.services.ContactService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * A fresh, logged-in user store for the tests: the database folder the plug-in uses is emptied.
 */
public final class TestData {
    /**
     * Only static helpers; no instances.
     */
    private TestData() {
    }

    /**
     * Returns the Robolectric application context once the store is empty and userId is the login
     * user. The database is closed first, then the folder holding the database file is deleted,
     * and only then is the new ID written, so the new user starts with no data.
     */
    public static Context loggedIn(String userId) {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager.getInstance().init(context);
        // Closes the database before its files are deleted, so the next access opens a new store.
        DatabaseHelper.closeDB();
        // the helper keeps the first context it is given, so the database stays in the data folder
        // of the first test's app
        Context first = ReflectionHelpers.getField(DatabaseHelper.getInstance(context), "context");
        // The parent of the database file is removed, not just the file. For a path ending in
        // databases/100/MyDB.db, the databases/100 folder goes.
        deleteTree(new File(DatabaseHelper.getDatabasePath(first)).getParentFile());
        // The ID goes both to the settings and to the session under the same LOGIN_USER_ID key.
        SettingUtil.getInstance(context).setLoginUserID(userId);
        SessionManager.getInstance().putStingValue(SettingUtil.LOGIN_USER_ID, userId);
        return context;
    }

    /**
     * Lays a view out on a 1080 px wide screen, as a window would.
     */
    public static void layout(View view) {
        // An exact 20000 px height makes list views lay out every row the tests store. That lets
        // findViewByPosition and getChildAt reach all of them rather than only those a phone-sized
        // screen would hold.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /**
     * Deletes depth-first, children before the directory, because File.delete does not remove a
     * non-empty directory. listFiles gives null for a plain or missing file, which ends the
     * recursion. A failed delete is ignored.
     */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Zhang (u1, 1001) and Li (u2, 1002) of department d1, Wang (u3, 1003) of d2.
     */
    public static void importThreeContacts() {
        // Department d1 gets two contacts and d2 gets one; the department and contact-list tests
        // count on this split.
        ContactService.getInstance().importContacts(Arrays.asList(
                contact("u1", "Zhang", "1001", "d1"),
                contact("u2", "Li", "1002", "d1"),
                contact("u3", "Wang", "1003", "d2")));
    }

    /**
     * Every contact made here has type "user". The peer argument is the contact's number, stored
     * as its left peer.
     */
    public static Contact contact(String id, String name, String peer, String department) {
        Contact contact = new Contact();
        contact.set_id(id);
        contact.setDisplayName(name);
        contact.setLeftPeer(peer);
        contact.setPid(department);
        contact.setType("user");
        return contact;
    }

    /**
     * A one-to-one message to u1 as the chat server pushes it over the socket.
     */
    public static String pushed(String from, String name, String mimeType, String content, long time) {
        // The arguments are pasted into the JSON unescaped, so they must not contain a double
        // quote or a backslash. An apostrophe needs no escaping in JSON. The receiver is fixed as
        // u1, GroupID is empty, and the sender's number is fixed as 1002.
        return "{\"jsonrpc\":\"1.0\",\"method\":\"event\",\"params\":{\"subEvent\":\"chat.p2p.message\",\"content\":"
                + "{\"Command\":\"DisplayMessage\",\"ChatMimeType\":\"" + mimeType + "\",\"Content\":\"" + content + "\","
                + "\"GroupID\":\"\",\"ReceiverID\":\"u1\",\"CreateTime\":" + time + ","
                + "\"fromContact\":{\"_id\":\"" + from + "\",\"displayName\":\"" + name + "\",\"leftPeer\":\"1002\"}}}}";
    }

    /**
     * A null groupId gives a one-to-one message with the p2p sub-event; any other value marks it
     * as a group message. The sender ID also serves as the sender name. The text is set both as
     * Content and as a TextMsgBody, and the status is SENT. Callers may change the type
     * afterwards, but the body stays a TextMsgBody.
     */
    public static Message text(String from, String to, String groupId, String content, long time) {
        Message message = new Message();
        message.SendUserID = from;
        message.SendUserName = from;
        message.ReceiverID = to;
        message.GroupID = groupId;
        message.IsGroup = groupId != null;
        message.SubEvent = groupId != null ? "chat.group.message" : "chat.p2p.message";
        message.Command = "DisplayMessage";
        message.SocketMessageType = "ChatMessage";
        message.Content = content;
        message.setMsgType(MsgType.Text);
        TextMsgBody body = new TextMsgBody();
        body.setMessage(content);
        message.setBody(body);
        message.setSentTime(time);
        message.setSentStatus(MsgSendStatus.SENT);
        return message;
    }
}

/*
 * Checks the local chat store through ChatDAO, the running-state socket handler and ContactDAO.
 * Each test starts from the empty store that TestData.loggedIn leaves, writes through a DAO or
 * service, then reads back. The reads check page order and bounds, the recent list, that a
 * repeated push frame is stored once, status updates on content-less messages, per-user database
 * paths, and name filtering inside departments.
 */
package io.dcloud.uniplugin.base.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.dcloud.uniplugin.TestData;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.chat.bean.ChatRecent;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Department;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgSendStatus;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.bean.TextMsgBody;
import io.dcloud.uniplugin.chat.services.ContactService;
import io.dcloud.uniplugin.chat.websocket.websocketState.WebSocketStateRunning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local store that the chat jobs read: messages, the recent list, pushed messages, contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDataTest {
    @Test
    public void messagesComeBackInPagesAndInTheRecentList() {
        Context context = TestData.loggedIn("u1");
        ChatDAO dao = new ChatDAO(context);
        // Twelve messages alternate between u1 and u2 at times 1000 to 1011. The text contains an
        // apostrophe, an underscore and a percent sign, characters with special meaning in SQL
        // literals and LIKE patterns, to check they come back unchanged.
        for (int i = 0; i < 12; i++) {
            String from = i % 2 == 0 ? "u1" : "u2";
            dao.saveMessage(TestData.text(from, from.equals("u1") ? "u2" : "u1", null, "m" + i + " it's_50%", 1000 + i));
        }
        // A message from u3 at time 5000 must stay out of the u2 conversation and must come first
        // in the recent list.
        dao.saveMessage(TestData.text("u3", "u1", null, "other", 5000));

        // Limit 10, before time 2000. All twelve qualify, so the newest ten come back, oldest
        // first: m2 (time 1002) up to m11 (time 1011).
        List<Message> page = dao.getP2pOrGroupMessages(null, "u2", 10, 2000);
        assertEquals(10, page.size());
        assertEquals("m2 it's_50%", page.get(0).Content);
        assertEquals("m11 it's_50%", ((TextMsgBody) page.get(9).getBody()).getMessage());
        // m2 was sent by the login user u1 and is expected on the right side; m3, from the peer
        // u2, on the left.
        assertEquals("right", page.get(0).getSenderId());
        assertEquals("left", page.get(1).getSenderId());
        // Passing the oldest time shown (1002) as the bound fetches the earlier page, which starts
        // with m0 and m1.
        List<Message> older = dao.getP2pOrGroupMessages(null, "u2", 10, page.get(0).getSentTime());
        assertEquals(Arrays.asList("m0 it's_50%", "m1 it's_50%"), Arrays.asList(older.get(0).Content, older.get(1).Content));

        // Expects one row per peer, newest first: u3 (time 5000) before u2 (time 1011). The u2 row
        // carries its last text, m11, and that message's type.
        List<ChatRecent> recents = dao.getRecentList(false);
        assertEquals(2, recents.size());
        assertEquals("u3", recents.get(0).mRemoteParty);
        assertEquals("u2", recents.get(1).mRemoteParty);
        assertEquals("m11 it's_50%", recents.get(1).mLastMessage);
        assertEquals(MsgType.Text, recents.get(1).mChatMimeType);
    }

    @Test
    public void aPushedMessageIsStoredOnce() {
        Context context = TestData.loggedIn("u1");
        String frame = TestData.pushed("u2", "Li", "FilePic", "http://127.0.0.1:1/files/a.png", 1234);
        WebSocketStateRunning running = new WebSocketStateRunning();
        // The same frame is handled twice. Exactly one stored message and an unread count of 1 are
        // expected.
        running.handleMsg(frame);
        running.handleMsg(frame);
        List<Message> messages = new ChatDAO(context).getP2pOrGroupMessages(null, "u2", 10, 0);
        assertEquals(1, messages.size());
        assertEquals(MsgType.FilePic, messages.get(0).getMsgType());
        assertEquals("Li", messages.get(0).SendUserName);
        assertEquals(1, new ChatDAO(context).getRecentList(false).get(0).UnreadCount);

        // a text with an apostrophe is found again too
        String quoted = TestData.pushed("u2", "Li", "Text", "it's", 1235);
        // The repeated apostrophe frame must also be seen as a duplicate, so one row is added and
        // the total is 2.
        running.handleMsg(quoted);
        running.handleMsg(quoted);
        assertEquals(2, new ChatDAO(context).getP2pOrGroupMessages(null, "u2", 10, 0).size());
    }

    @Test
    public void aMessageWithoutContentTakesItsNewStatus() {
        Context context = TestData.loggedIn("u1");
        ChatDAO dao = new ChatDAO(context);
        // A file message with null content. The row ID returned by saveMessage becomes the message
        // ID, so updateMessage can find the row and change its status from SENDING to SENT.
        Message file = TestData.text("u1", "u2", null, null, 1000);
        file.setMsgType(MsgType.FileData);
        file.setSentStatus(MsgSendStatus.SENDING);
        file.setMsgId(String.valueOf(dao.saveMessage(file)));
        file.setSentStatus(MsgSendStatus.SENT);
        dao.updateMessage(file);
        assertEquals(MsgSendStatus.SENT, dao.getP2pOrGroupMessages(null, "u2", 10, 0).get(0).getSentStatus());
    }

    @Test
    public void eachUserHasTheirOwnDatabaseInTheAppsDataFolder() {
        Context context = TestData.loggedIn("1001");
        // The database path must lie inside the app's own data directory.
        assertTrue(DatabaseHelper.getDatabasePath(context).startsWith(context.getApplicationInfo().dataDir + "/"));
        new ChatDAO(context).saveMessage(TestData.text("1001", "u2", null, "mine", 1000));
        // "100" is part of the first user's path
        SettingUtil.getInstance(context).setLoginUserID("100");
        // After the login ID changes, the connection is expected to point at
        // databases/100/MyDB.db. The read that follows must not see the message 1001 saved.
        assertTrue(DatabaseHelper.getInstance(context).getConnection().getPath().endsWith("/databases/100/MyDB.db"));
        assertTrue(new ChatDAO(context).getP2pOrGroupMessages(null, "u2", 10, 0).isEmpty());
    }

    @Test
    public void contactsAreFilteredUnderTheirDepartments() {
        Context context = TestData.loggedIn("u1");
        TestData.importThreeContacts();
        Department d1 = new Department();
        d1.set_id("d1");
        d1.setName("Dev");
        Department d2 = new Department();
        d2.set_id("d2");
        d2.setName("Sales");
        // Departments are imported after the contacts, which already name d1 and d2 as their
        // department IDs.
        ContactService.getInstance().importDepartments(Arrays.asList(d1, d2));

        ContactDAO dao = new ContactDAO(context);
        ArrayList<Department> departments = new ArrayList<>();
        ArrayList<ArrayList<Contact>> contacts = new ArrayList<>();
        dao.getAllDepartments(departments);
        // contacts is filled in step with departments, one list per department. With the filter
        // "Wa", d1 (Zhang, Li) gets an empty list and d2 holds Wang.
        dao.getAllContactsFromDepartments(departments, contacts, "Wa");
        assertEquals("Dev", departments.get(0).getName());
        assertTrue(contacts.get(0).isEmpty());
        assertEquals("Wang", contacts.get(1).get(0).getDisplayName());
    }
}

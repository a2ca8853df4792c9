/*
 * Drives the plug-in module end to end through PluginHost, calling module methods by name against
 * a ChatServer that runs on loopback once for the whole class. A ChatPeer logged in as a second
 * account sends and receives over that same server. Every line the host emits, such as callbacks,
 * events and started components, is appended to lines, and the assertions search that log with
 * logged. The handled set collects the action of each Event posted on the event bus. Tests poll
 * with host.waitFor instead of sleeping, so the module's asynchronous work can finish. setUp
 * clears the session before each test, and tearDown unregisters from the bus, prints the log,
 * closes the peer and logs out if the session still records a successful login.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import chatserver.ChatServer;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.uniplugin.base.EventBusUtils;
import io.dcloud.uniplugin.base.FileInfo;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.base.database.ContactDAO;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.AudioMsgBody;
import io.dcloud.uniplugin.chat.bean.Department;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.services.ChatGroupService;
import io.dcloud.uniplugin.chat.services.ContactService;
import io.dcloud.uniplugin.chat.ui.ChatActivity;
import io.dcloud.uniplugin.chat.ui.ChatAdapter;
import io.dcloud.uniplugin.example.PluginHost;
import io.dcloud.uniplugin.upload_download.download.DownloadTaskManager;
import io.dcloud.uniplugin.upload_download.download.IDownloadListener;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The chat jobs through CallManagerModule, as the uni-app page calls them, against the
 * chat-server replacement; a second user is played over the server's HTTP and WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Shared by all tests: startServer starts it before the first test and stopServer stops it
     * after the last, so an account left online by one test could still be online in the next.
     */
    private static ChatServer server;
    /**
     * Synchronized because the host may append from worker threads while a test reads; iterating a
     * synchronizedList needs a lock on the list, which logged takes.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private PluginHost host;
    private Context context;
    private ChatPeer peer;
    /**
     * Actions of the Event posts seen since it was last cleared; it is a concurrent set because
     * posts can come from worker threads.
     */
    private final Set<String> handled = ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void startServer() throws Exception {
        // Users are read from the stub JSON, and the host and 5060 are the same values that login
        // passes as SipHost and SipPort.
        server = new ChatServer(Paths.get("stubs/chat-users.json"), "127.0.0.1", 5060);
        // The HTTP port is read back later from server.httpPort() rather than written into the
        // tests, so login and ChatPeer use whatever port the started server reports.
        server.start(0, 0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // TestData.loggedIn is given an empty user id and the session is cleared right after, so
        // each test starts logged out.
        context = TestData.loggedIn("");
        SessionManager.getInstance().clearData();
        host = new PluginHost(lines::add);
        // Registers before any module call, so the GroupManager event posted during login cannot
        // be missed.
        EventBusUtils.register(this);
    }

    /**
     * What the services post when a request's answer has been handled.
     */
    @Subscribe
    public void onEvent(Event event) {
        // Only the action is kept, because the tests check which kinds of answer have arrived (for
        // example GroupManager), not what they contain.
        handled.add(event.getAction());
    }

    @After
    public void tearDown() throws Exception {
        EventBusUtils.unregister(this);
        // Printed after each test so that a failing run shows what reached the page.
        lines.forEach(System.out::println);
        if (peer != null) {
            peer.close();
        }
        // Logs out only when a login went through, so this account is not left online on the
        // shared server for the next test.
        if (SessionManager.getInstance().getBool("IsLoginSuccess", false)) {
            host.call("unregister", Collections.emptyList());
        }
    }

    /**
     * Builds the map that initConfigAndLogin reads: loopback HTTP and SIP addresses, the server's
     * actual HTTP port, and the credentials. The login finishes asynchronously, so callers poll
     * for its effects.
     */
    private void login(String account, String password) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("HttpHost", "127.0.0.1");
        config.put("HttpPort", String.valueOf(server.httpPort()));
        config.put("SipHost", "127.0.0.1");
        config.put("SipPort", "5060");
        config.put("Account", account);
        config.put("Password", password);
        host.call("initConfigAndLogin", Collections.singletonList(config));
    }

    /**
     * Logs in and waits for the socket and for the chat group list that login fetches last, so that
     * what a test does next does not race with that list being stored.
     */
    private void loginAndConnect() throws Exception {
        login("1001", "1001");
        assertTrue(host.waitFor(10, () -> server.isOnline("u1001") && handled.contains("GroupManager")));
        // The peer is account 1002, which the tests address by the user id u1002.
        peer = new ChatPeer(server.httpPort()).login("1002", "1002");
    }

    /**
     * Substring match over every emitted line, so a fragment such as a quoted key and value
     * matches inside a larger JSON payload.
     */
    private boolean logged(String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    @Test
    public void loginStoresTheSessionContactsAndDepartments() throws Exception {
        login("1001", "1001");
        // The stub users file yields three contacts. The wait also covers the socket and the
        // group-list fetch, so the steps after it read data that is no longer changing.
        assertTrue(host.waitFor(10, () -> new ContactDAO(context).getAllContacts().size() == 3 && server.isOnline("u1001")
                && handled.contains("GroupManager")));
        // The server's user id is the account with a u in front, while the stored user name is the
        // bare account.
        assertEquals("u1001", SessionManager.getInstance().getString("LoginUserID"));
        assertEquals("1001", SessionManager.getInstance().getString("RegistInfoUserName"));
        host.call("getAllContactList", Collections.emptyList());
        // the list reaches JS as a list
        assertTrue(logged("{\"callback\":\"getAllContactList\",\"data\":[{") && logged("李四"));
        // Departments are stored apart from contacts and get their own wait; the stub defines two
        // of them.
        assertTrue(host.waitFor(5, () -> {
            ArrayList<Department> departments = new ArrayList<>();
            new ContactDAO(context).getAllDepartments(departments);
            return departments.size() == 2;
        }));
        // Looks a contact up by its number 1003, not by its id u1003. The answer is checked with
        // no wait, so it is emitted before call returns.
        host.call("getContactInfoFromPeerNumber", Arrays.asList("1003"));
        assertTrue(logged("王五"));
    }

    @Test
    public void aWrongPasswordStoresNothing() throws Exception {
        login("1001", "wrong");
        // A fixed two-second pause, because the condition is never true; it gives a rejected login
        // time to store anything it would.
        host.waitFor(2, () -> false);
        assertFalse(SessionManager.getInstance().getBool("IsLoginSuccess", false));
        assertTrue(new ContactDAO(context).getAllContacts().isEmpty());
        assertFalse(server.isOnline("u1001"));
    }

    @Test
    public void textReachesTheOtherUserAndTheirReplyArrives() throws Exception {
        loginAndConnect();
        // The arguments are the receiver id, the content, the mime type and whether the receiver
        // is a group. The text mixes non-ASCII characters, a space and # to test how the content
        // is encoded on the way through.
        host.call("sendMessage", Arrays.asList("u1002", "你好 world #1", "Text", false));
        assertTrue(host.waitFor(10, () -> logged("\"sentStatus\":\"SENT\"")));
        // The peer gets the message as a chat.p2p.message push whose fromContact is the client's
        // own user.
        JsonObject received = peer.next("chat.p2p.message", host);
        assertEquals("你好 world #1", received.get("Content").getAsString());
        assertEquals("u1001", received.getAsJsonObject("fromContact").get("_id").getAsString());

        // The peer replies through the HTTP command API; the client is expected to emit a
        // ReceiveChatMessage event and store the reply.
        peer.command("ChatMessage", "SentSmsP2p", "ReceiverID", "u1001", "ChatMimeType", "Text", "Content", "reply 1");
        assertTrue(host.waitFor(10, () -> logged("\"event\":\"ReceiveChatMessage\"") && logged("reply 1")));
        // The reply is also stored in the local database under the conversation with u1002.
        assertEquals("reply 1", new ChatDAO(context).getP2pOrGroupMessages(null, "u1002", 1, 0).get(0).Content);
        host.call("getConversationHistoryList", Collections.emptyList());
        assertTrue(logged("\"mRemoteParty\":\"u1002\""));

        // a second login leaves one listener: the next message reaches JS once
        handled.clear();
        login("1001", "1001");
        // handled was cleared just before, so this wait sees the GroupManager event of the second
        // login, not the one from the first.
        assertTrue(host.waitFor(10, () -> handled.contains("GroupManager")));
        // Cleared only after the second login has settled, so the count below covers just the
        // delivery of reply 2.
        lines.clear();
        peer.command("ChatMessage", "SentSmsP2p", "ReceiverID", "u1001", "ChatMimeType", "Text", "Content", "reply 2");
        assertTrue(host.waitFor(10, () -> logged("reply 2")));
        // Another half second lets any duplicate delivery arrive before counting; a second
        // listener would make the count 2.
        host.waitFor(0.5, () -> false);
        assertEquals(1, lines.stream().filter(line -> line.contains("\"event\":\"ReceiveChatMessage\"")).count());

        // a send that the server does not answer is reported as failed
        SessionManager.getInstance().putStingValue(SettingUtil.HTTP_PORT, "1");
        // The stored HTTP port was switched to 1 just above, so nothing answers this send.
        host.call("sendMessage", Arrays.asList("u1002", "lost", "Text", false));
        assertTrue(host.waitFor(10, () -> logged("\"sentStatus\":\"FAILED\"")));
        // Puts the real port back so later calls, including the unregister in tearDown, reach the
        // server.
        SessionManager.getInstance().putStingValue(SettingUtil.HTTP_PORT, String.valueOf(server.httpPort()));
    }

    @Test
    public void aPictureIsUploadedSentAndDownloaded() throws Exception {
        loginAndConnect();
        File picture = new File(context.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 8 PNG in the app's files directory is a small, real image to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // For FilePic the content is a local path; the peer receives a URL instead, which shows
        // the module uploads the file first.
        host.call("sendMessage", Arrays.asList("u1002", picture.getAbsolutePath(), "FilePic", false));
        // a text to someone else while the picture uploads leaves the picture's receiver as it was
        host.call("sendMessage", Arrays.asList("u1003", "meanwhile", "Text", false));
        JsonObject received = peer.next("chat.p2p.message", host);
        assertEquals("FilePic", received.get("ChatMimeType").getAsString());
        String url = received.get("Content").getAsString();
        // The content the peer gets is the uploaded file's URL under the chat server's /files/
        // path.
        assertTrue(url.startsWith("http://127.0.0.1:" + server.httpPort() + "/files/"));
        // The client reports the same URL as the message's remoteUrl once the upload is done.
        assertTrue(host.waitFor(5, () -> logged("\"remoteUrl\":\"" + url)));

        // a video that the retriever cannot open is still sent
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(picture.getAbsolutePath()), new IllegalArgumentException("unreadable"));
        host.call("sendMessage", Arrays.asList("u1002", picture.getAbsolutePath(), "FileVideo", false));
        assertEquals("FileVideo", peer.next("chat.p2p.message", host).get("ChatMimeType").getAsString());

        // on the chat screen, a picked document and a gallery picture come as content Uris
        host.call("openConversationPage", Arrays.asList("u1002", false, "李四"));
        // The chat screen that was just opened is the last activity the host recorded.
        ChatActivity chat = (ChatActivity) host.activities.get(host.activities.size() - 1);
        // A content Uri from the app's .fileProvider authority, the form that a picker hands back.
        Uri picked = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", picture);
        // Each picker result becomes a send: the file button gives FileData and the photo button
        // gives FilePic.
        pick(chat, R.id.rlFile, picked);
        assertEquals("FileData", peer.next("chat.p2p.message", host).get("ChatMimeType").getAsString());
        pick(chat, R.id.rlPhoto, picked);
        assertEquals("FilePic", peer.next("chat.p2p.message", host).get("ChatMimeType").getAsString());

        // the other user sends it back as a file: a tap on the row downloads it
        peer.command("ChatMessage", "SentSmsP2p", "ReceiverID", "u1001", "ChatMimeType", "FileData", "Content", url);
        // The peer's FileData message carries the earlier URL, and the wait below looks for it as
        // the newest row with the sender id left, which marks an incoming message.
        RecyclerView rows = chat.findViewById(R.id.rv_chat_list);
        ChatAdapter adapter = (ChatAdapter) rows.getAdapter();
        assertTrue(host.waitFor(10, () -> adapter.getItem(adapter.getItemCount() - 1).getMsgType() == MsgType.FileData
                && "left".equals(adapter.getItem(adapter.getItemCount() - 1).getSenderId())));
        // Lays out the list so that the newest row has a view that can be clicked.
        TestData.layout(rows);
        // Kept so that its LocalPath can be watched after the tap.
        Message file = adapter.getItem(adapter.getItemCount() - 1);
        // A tap on the file-info part of the newest row starts the download.
        rows.getLayoutManager().findViewByPosition(adapter.getItemCount() - 1).findViewById(R.id.rc_msg_file_info).performClick();
        // FileInfo derives the local path from the URL, and the download is expected to write to
        // that same path.
        File downloaded = new File(FileInfo.getFileInfoFromUri(url).getLocalFile());
        // The picture's bytes, to be compared with the downloaded copy of the uploaded file.
        byte[] original = Files.readAllBytes(picture.toPath());
        // the row takes the file's path when the download has finished, not when its bytes are on disk
        assertTrue(host.waitFor(10, () -> downloaded.getAbsolutePath().equals(file.LocalPath)));
        assertArrayEquals(original, Files.readAllBytes(downloaded.toPath()));

        // a pushed voice message fetches its file, and the screen is told
        downloaded.delete();
        // The file was deleted first, so the bytes compared at the end come from a new download
        // made for the voice message.
        peer.command("ChatMessage", "SentSmsP2p", "ReceiverID", "u1001", "ChatMimeType", "FileAudio", "Content", url);
        ChatDAO dao = new ChatDAO(context);
        assertTrue(host.waitFor(10, () -> {
            Message voice = dao.getP2pOrGroupMessages(null, "u1002", 1, 0).get(0);
            return voice.getMsgType() == MsgType.FileAudio && downloaded.getAbsolutePath().equals(voice.LocalPath);
        }));
        // The open chat screen's newest row holds a voice body with that same path, which shows
        // that the screen was updated as well as the database.
        AudioMsgBody voice = (AudioMsgBody) adapter.getItem(adapter.getItemCount() - 1).getBody();
        assertEquals(downloaded.getAbsolutePath(), voice.getLocalPath());
        assertArrayEquals(original, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void aBrokenDownloadKeepsTheFileThatWasThere() throws Exception {
        // A throwaway server that answers 200 with a body of no set length, writes a few bytes and
        // then throws, so the exchange ends before the response is complete.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("part".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("cut off");
        });
        broken.start();
        try {
            String url = "http://127.0.0.1:" + broken.getAddress().getPort() + "/files/kept.txt";
            File target = new File(FileInfo.getFileInfoFromUri(url).getLocalFile());
            target.getParentFile().mkdirs();
            // A complete file is put at the target path first; the test then checks that a failed
            // download leaves it as it was.
            Files.write(target.toPath(), "whole".getBytes());
            Set<String> results = ConcurrentHashMap.newKeySet();
            // Only success and error are recorded; the test needs to see that the broken response
            // ends in onError.
            DownloadTaskManager.getInstance().addTask(url, "download", new IDownloadListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onSuccess() {
                    results.add("success");
                }

                @Override
                public void onError(String error) {
                    results.add("error");
                }
            });
            assertTrue(host.waitFor(10, () -> results.contains("error")));
            // The original content is still there after the error.
            assertEquals("whole", new String(Files.readAllBytes(target.toPath())));
        } finally {
            broken.stop(0);
        }
    }

    /**
     * Taps a button of the chat's "more" panel and answers the picker it opens with the Uri.
     */
    private static void pick(ChatActivity chat, int button, Uri uri) {
        chat.findViewById(button).performClick();
        // The button starts an activity for a result; Robolectric's shadow hands back RESULT_OK
        // with the Uri as the result's data, as a picker would.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void groupChangesReachTheMembers() throws Exception {
        loginAndConnect();
        ChatDAO dao = new ChatDAO(context);
        Contact li = ContactService.getInstance().getContactFromContactID("u1002");
        Contact wang = ContactService.getInstance().getContactFromContactID("u1003");
        // Creating a group with the peer in it pushes an AddChatGroup manage event to the peer,
        // and the group id used in the rest of the test comes from that push.
        ChatGroupService.getInstance().addGroup(Collections.singletonList(li));
        JsonObject added = peer.next("chat.group.manage", host);
        assertEquals("AddChatGroup", added.get("Command").getAsString());
        String groupId = added.getAsJsonObject("chatGroup").get("_id").getAsString();
        assertTrue(host.waitFor(5, () -> dao.isGroupExist(groupId)));

        // Each member change pushes its own command to the peer; the local member count is 2 after
        // this add and 1 after the removal.
        ChatGroupService.getInstance().addGroupContract(groupId, Collections.singletonList(wang));
        JsonObject more = peer.next("chat.group.manage", host);
        assertEquals("AddChatGroupMembers", more.get("Command").getAsString());
        assertTrue(host.waitFor(5, () -> dao.getGroupUsers(groupId).size() == 2));

        ChatGroupService.getInstance().reduceGroupContract(groupId, Collections.singletonList(wang));
        assertEquals("DeleteChatGroupMembers", peer.next("chat.group.manage", host).get("Command").getAsString());
        assertTrue(host.waitFor(5, () -> dao.getGroupUsers(groupId).size() == 1));

        // A name with non-ASCII characters and a space, checked both in the peer's push and in the
        // local database.
        ChatGroupService.getInstance().updateGroupName(groupId, "项目 组");
        JsonObject renamed = peer.next("chat.group.manage", host);
        assertEquals("项目 组", renamed.getAsJsonObject("chatGroup").get("grpName").getAsString());
        assertTrue(host.waitFor(5, () -> "项目 组".equals(dao.getGroupInfo(groupId).getGrpName())));

        // The last argument true marks the receiver as a group, so the peer gets a
        // chat.group.message push.
        host.call("sendMessage", Arrays.asList(groupId, "hi all", "Text", true));
        assertEquals("hi all", peer.next("chat.group.message", host).get("Content").getAsString());

        ChatGroupService.getInstance().deleteGroup(groupId);
        assertEquals("DeleteChatGroup", peer.next("chat.group.manage", host).get("Command").getAsString());
        // Deleting the group removes it from the local database as well.
        assertTrue(host.waitFor(5, () -> !dao.isGroupExist(groupId)));

        // The peer creates a group with the client as a member; the client learns of it by push,
        // stores it and passes the manage event on to the page.
        JsonObject theirs = peer.command("GroupManager", "AddChatGroup", "GroupName", "theirs", "Members", "u1001");
        String theirGroup = theirs.get("GroupID").getAsString();
        assertTrue(host.waitFor(5, () -> dao.isGroupExist(theirGroup) && logged("\"Command\":\"AddChatGroup\"")));
    }

    @Test
    public void unregisterLogsOff() throws Exception {
        loginAndConnect();
        // Read before unregister so that the server can be asked afterwards whether this session
        // is still accepted.
        String session = SessionManager.getInstance().getString("LoginSessionID");
        host.call("unregister", Collections.emptyList());
        // The callback answer is emitted before the call returns.
        assertTrue(logged("{\"callback\":\"unregister\",\"data\":{\"result\":\"true\"}}"));
        assertFalse(SessionManager.getInstance().getBool("IsLoginSuccess", false));
        // Polls a group-list request using the old session until the server refuses it; a request
        // that throws counts as not yet.
        assertTrue(host.waitFor(5, () -> {
            try {
                return ChatPeer.get("http://127.0.0.1:" + server.httpPort() + "/command?Action=Group&Method=getGroupList&SessionID=" + session)
                        .contains("\"Succeed\":false");
            } catch (Exception e) {
                return false;
            }
        }));
        assertFalse(server.isOnline("u1001"));
    }

    @Test
    public void autoConnectRestoresADroppedSocket() throws Exception {
        loginAndConnect();
        // The server closes the client's socket from its side, and the client has not reconnected
        // yet.
        server.dropSocket("u1001");
        assertFalse(server.isOnline("u1001"));
        // the client sees the close a moment later
        host.waitFor(1, () -> false);
        // Once the client has seen the close, this call is expected to bring the socket back.
        host.call("checkIfNeedAutoConnect", Collections.emptyList());
        assertTrue(host.waitFor(10, () -> server.isOnline("u1001")));
        // A message pushed after the reconnect shows the new socket receives pushes.
        peer.command("ChatMessage", "SentSmsP2p", "ReceiverID", "u1001", "ChatMimeType", "Text", "Content", "after reconnect");
        assertTrue(host.waitFor(10, () -> logged("after reconnect")));
    }
}

/*
 * Opens each chat screen under Robolectric with the extras its caller sends and checks what it
 * shows or what intent a click starts. seed sets up three contacts and group g1 of u1 and u2.
 * Lists are laid out with TestData.layout so their rows exist. The main looper is idled wherever
 * loading or handlers post work there, before the assertions run. The tests cover the chat screen,
 * voice playback, the bottom bar, group settings and rename, member selection, image preview, the
 * loading dialog, the conversation list, notifications and the contact list.
 */
package io.dcloud.uniplugin.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dcloud.uniplugin.TestData;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.chat.bean.AudioMsgBody;
import io.dcloud.uniplugin.chat.bean.FileMsgBody;
import io.dcloud.uniplugin.chat.bean.GetContactGroupsResponse;
import io.dcloud.uniplugin.chat.bean.ImageMsgBody;
import io.dcloud.uniplugin.chat.bean.LocationMsgBody;
import io.dcloud.uniplugin.chat.bean.Message;
import io.dcloud.uniplugin.chat.bean.MsgType;
import io.dcloud.uniplugin.chat.bean.VideoMsgBody;
import io.dcloud.uniplugin.chat.services.ChatNotificationManager;
import io.dcloud.uniplugin.chat.services.ContactService;
import io.dcloud.uniplugin.chat.ui.widget.LoadingDialog;
import io.dcloud.uniplugin.contact.activity.ContactListActivity;
import io.dcloud.uniplugin.contact.widget.EaseContactExpandedListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Each chat screen opened as its caller opens it, showing what the database holds, with one
 * handler run to its result.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * Logs in as u1, imports the three contacts, then stores group g1 ("Team", created by u1) with
     * u1 and u2 as members. Returns the application context.
     */
    private Context seed() {
        Context context = TestData.loggedIn("u1");
        TestData.importThreeContacts();
        GetContactGroupsResponse.ChatGroup group = new GetContactGroupsResponse.ChatGroup();
        group.set_id("g1");
        group.setGrpName("Team");
        group.setCreateTime("1");
        group.setCreator("u1");
        group.setContacts(Arrays.asList(TestData.contact("u1", "Zhang", "1001", "d1"), TestData.contact("u2", "Li", "1002", "d1")));
        new ChatDAO(context).importAllContactGroups(Collections.singletonList(group));
        return context;
    }

    /**
     * Carries the three extras every chat screen here reads: the conversation ID, whether it is a
     * group, and the display name.
     */
    private static Intent chatIntent(Class<?> screen, String id, boolean isGroup, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("ConversationID", id);
        intent.putExtra("IsGroup", isGroup);
        intent.putExtra("ConversationName", name);
        return intent;
    }

    @Test
    public void chatShowsEveryMessageTypeAndASentText() {
        ChatDAO dao = new ChatDAO(seed());
        // Types and contents are paired by index. Even indexes come from u2 and odd ones from u1,
        // at times 100 to 105, so rows keep this order.
        MsgType[] types = {MsgType.Text, MsgType.FilePic, MsgType.FileVideo, MsgType.FileData, MsgType.FileAudio, MsgType.Location};
        String[] contents = {"hello", "http://127.0.0.1:1/files/a.png", "http://127.0.0.1:1/files/v.mp4",
                "http://127.0.0.1:1/files/report.pdf", "http://127.0.0.1:1/files/voice.amr", "ParkH39.9H116.4"};
        for (int i = 0; i < types.length; i++) {
            Message message = TestData.text(i % 2 == 0 ? "u2" : "u1", i % 2 == 0 ? "u1" : "u2", null, contents[i], 100 + i);
            message.setMsgType(types[i]);
            // A media length of 3 is what the voice row is expected to show as its duration, 3".
            message.MediaLength = 3;
            dao.saveMessage(message);
        }
        // setup runs the activity through create, start and resume, so the list is already filled
        // from the store.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(ChatActivity.class, "u2", false, "Li")).setup().get();
        RecyclerView list = chat.findViewById(R.id.rv_chat_list);
        TestData.layout(list);
        assertEquals(6, list.getAdapter().getItemCount());
        View pic = list.getLayoutManager().findViewByPosition(1);
        assertNotNull(pic.findViewById(R.id.bivPic));
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        assertTrue(adapter.getItem(1).getBody() instanceof ImageMsgBody);
        assertTrue(adapter.getItem(2).getBody() instanceof VideoMsgBody);
        // The file's display name is expected to be the last part of its URL.
        assertEquals("report.pdf", ((FileMsgBody) adapter.getItem(3).getBody()).getDisplayName());
        // Row 3 is u1's own file (odd index). The status label on it is checked against the
        // expected sent-status text.
        assertEquals("已发送", ((TextView) list.getLayoutManager().findViewByPosition(3).findViewById(R.id.rc_msg_canceled)).getText().toString());
        assertEquals("3\"", ((TextView) list.getLayoutManager().findViewByPosition(4).findViewById(R.id.tvDuration)).getText().toString());
        assertTrue(adapter.getItem(4).getBody() instanceof AudioMsgBody);
        assertEquals("Park", ((LocationMsgBody) adapter.getItem(5).getBody()).getRealLocation());

        EditText input = chat.findViewById(R.id.et_content);
        input.setText("new text");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_send).getVisibility());
        // Sending posts its work to the main looper, so idle runs it before the new row is
        // counted.
        chat.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, adapter.getItemCount());
        assertEquals("new text", adapter.getItem(6).Content);
        // A time bound of 0 returns messages, as in the store tests; with limit 1 it gives the
        // newest, the text just sent.
        assertEquals("new text", dao.getP2pOrGroupMessages(null, "u2", 1, 0).get(0).Content);

        // the peer's post in a group stays out of the one-to-one chat
        chat.messageUpdated(TestData.text("u2", "u1", "g1", "to the team", 300), "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, adapter.getItemCount());
    }

    @Test
    public void aVoiceClipPlaysAfterAnotherHasEnded() {
        ChatDAO dao = new ChatDAO(seed());
        for (int i = 0; i < 2; i++) {
            Message voice = TestData.text("u2", "u1", null, "http://127.0.0.1:1/files/v" + i + ".amr", 100 + i);
            voice.setMsgType(MsgType.FileAudio);
            voice.LocalPath = "/sdcard/v" + i + ".amr";
            // Registers each local path with ShadowMediaPlayer as a 100 ms clip, so playback can
            // start and finish.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.LocalPath), new ShadowMediaPlayer.MediaInfo(100, 0));
            dao.saveMessage(voice);
        }
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(ChatActivity.class, "u2", false, "Li")).setup().get();
        RecyclerView list = chat.findViewById(R.id.rv_chat_list);
        TestData.layout(list);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.rlAudio).performClick();
        // One second of looper time is far past 100 ms, so the first clip has ended before the
        // second is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View second = list.getLayoutManager().findViewByPosition(1);
        second.findViewById(R.id.rlAudio).performClick();
        // An animated background on the second row's icon shows that its playback started after
        // the first clip ended.
        assertTrue(second.findViewById(R.id.ivAudio).getBackground() instanceof AnimationDrawable);
    }

    @Test
    public void theBottomBarSwitchesPanelsAndATappedPictureOpens() {
        ChatDAO dao = new ChatDAO(seed());
        Message picture = TestData.text("u2", "u1", null, "http://127.0.0.1:1/files/a.png", 100);
        picture.setMsgType(MsgType.FilePic);
        dao.saveMessage(picture);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent(ChatActivity.class, "u2", false, "Li")).setup().get();
        View add = chat.findViewById(R.id.llAdd);
        View emoji = chat.findViewById(R.id.rlEmotion);
        // The add button opens the extra panel. The emoji button then hides that panel and shows
        // the emoji grid.
        chat.findViewById(R.id.ivAdd).performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        chat.findViewById(R.id.ivEmo).performClick();
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, emoji.getVisibility());
        // The first emoji is the first child of the first page inside the emoji panel.
        TextView firstEmoji = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) emoji).getChildAt(0)).getChildAt(0);
        firstEmoji.performClick();
        assertEquals(firstEmoji.getText().toString(), ((EditText) chat.findViewById(R.id.et_content)).getText().toString());
        // Switching to voice input shows the hold-to-talk button and hides the text field.
        chat.findViewById(R.id.ivAudio).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btnAudio).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.et_content).getVisibility());

        RecyclerView list = chat.findViewById(R.id.rv_chat_list);
        TestData.layout(list);
        // Tapping the picture must start the preview screen with the message's URL as RemoteUrl.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.bivPic).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/files/a.png", preview.getStringExtra("RemoteUrl"));

        // a peer found among the contacts by neither ID nor number is called by the chat's ID
        ChatActivity stranger = Robolectric.buildActivity(ChatActivity.class, chatIntent(ChatActivity.class, "1009", false, "?")).setup().get();
        // The voice call button's intent must carry the chat ID as its peer number.
        stranger.findViewById(R.id.rlVoiceCall).performClick();
        assertEquals("1009", shadowOf(stranger).getNextStartedActivity().getStringExtra("PeerNumber"));
    }

    @Test
    public void settingsShowTheGroupMembersAndRenameRefusesAnEmptyName() {
        seed();
        ChatSettingActivity settings = Robolectric.buildActivity(ChatSettingActivity.class,
                chatIntent(ChatSettingActivity.class, "g1", true, "Team")).setup().get();
        // Member loading posts to the main looper, so it runs before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView members = settings.findViewById(R.id.chat_screen_settings_user_list);
        // the two members, then the add and remove buttons
        assertEquals(4, members.getAdapter().getCount());
        assertEquals("Team", ((TextView) settings.findViewById(R.id.tv_groupname)).getText().toString());
        // The exit button must be visible for a group chat.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_exit_grp).getVisibility());
        // the rows stand one under another, each the screen's width
        TestData.layout(settings.findViewById(R.id.chat_setting_view));
        View renameRow = settings.findViewById(R.id.re_change_groupname);
        // The rename row must span the full 1080 px width and sit below the member grid. Clear and
        // exit must come after it, in that order.
        assertEquals(1080, renameRow.getWidth());
        assertTrue(renameRow.getTop() >= members.getBottom());
        assertTrue(settings.findViewById(R.id.re_clear).getTop() > renameRow.getTop());
        assertTrue(settings.findViewById(R.id.btn_exit_grp).getTop() > settings.findViewById(R.id.re_clear).getTop());

        settings.findViewById(R.id.re_change_groupname).performClick();
        Intent rename = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChatChangeGroupNameActivity.class.getName(), rename.getComponent().getClassName());
        // The rename screen is built from the intent settings started, so it gets the same extras
        // and shows the current name.
        ChatChangeGroupNameActivity renameScreen = Robolectric.buildActivity(ChatChangeGroupNameActivity.class, rename).setup().get();
        EditText name = renameScreen.findViewById(R.id.et_group_name);
        assertEquals("Team", name.getText().toString());
        // A name made only of spaces must be refused with the expected toast, and the screen must
        // stay open.
        name.setText("  ");
        renameScreen.ll_actionbar_right.performClick();
        assertEquals("群聊名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!renameScreen.isFinishing());
    }

    @Test
    public void selectContactChecksTheMembers() {
        seed();
        Intent intent = chatIntent(SelectContactActivity.class, "g1", true, "Team");
        // IsAdd opens the screen in adding mode for group g1.
        intent.putExtra("IsAdd", true);
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = select.findViewById(R.id.chat_select_contact_contact_list);
        TestData.layout(list);
        int checked = 0;
        // Counts ticked boxes over the laid-out rows; without layout the list would have no child
        // views.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.chat_select_contact_choose);
            checked += box.isChecked() ? 1 : 0;
        }
        // every contact, the group's two members checked
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, checked);
    }

    @Test
    public void imagePreviewOpensALocalPicture() throws Exception {
        Context context = seed();
        // Writes a real 4x4 PNG to the app's files folder so the preview has a file to decode.
        File picture = new File(context.getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra("LocalPath", picture.getAbsolutePath());
        // RemoteUrl is left empty, so this test covers the LocalPath case.
        intent.putExtra("RemoteUrl", "");
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = preview.findViewById(R.id.imageView);
        assertNotNull(image.getDrawable());
    }

    @Test
    public void loadingDialogShows() {
        // The conversation list serves as the host activity for the loading dialog and is built
        // with no intent.
        ChatListActivity host = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        host.showLoading("请稍候");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请稍候", ((TextView) dialog.findViewById(R.id.promptText)).getText().toString());
        // hideLoading must dismiss the same dialog that showLoading opened.
        host.hideLoading();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void conversationListShowsRecentChatsAndOpensThem() {
        ChatDAO dao = new ChatDAO(seed());
        dao.saveMessage(TestData.text("u2", "u1", null, "first", 100));
        // u3's message (time 200) is newer than u2's (time 100), so u3 is expected in the first
        // row.
        dao.saveMessage(TestData.text("u3", "u1", null, "second", 200));
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.findViewById(R.id.chat_list);
        TestData.layout(rows);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("u3", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_recent_name)).getText().toString());
        assertEquals("second", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_recent_message)).getText().toString());
        // Tapping the second row must open a one-to-one chat with u2. The default of true in
        // getBooleanExtra makes the check fail unless IsGroup was set to false.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u2", open.getStringExtra("ConversationID"));
        assertTrue(!open.getBooleanExtra("IsGroup", true));
    }

    @Test
    public void eachNotificationOpensItsOwnConversation() {
        Context context = seed();
        ChatNotificationManager notifications = new ChatNotificationManager(context);
        // The two notifications use different IDs, 1 and 2, so both stay shown. The group one is
        // titled "Li", which is how the loop below tells them apart.
        notifications.notifyClient(1, "g1", true, "hi", "Li");
        notifications.notifyClient(2, "u3", false, "hello", "Wang");
        java.util.List<android.app.Notification> shown = shadowOf((android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        for (android.app.Notification notification : shown) {
            boolean fromGroup = "Li".equals(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
            // The intent saved in each notification's PendingIntent opens the conversation list.
            // That screen must then start the chat with the right ID, group flag and name: "Team"
            // for g1, "Wang" for u3.
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class, intent).setup().get();
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(fromGroup ? "g1" : "u3", open.getStringExtra("ConversationID"));
            assertEquals(fromGroup, open.getBooleanExtra("IsGroup", false));
            assertEquals(fromGroup ? "Team" : "Wang", open.getStringExtra("ConversationName"));
        }
    }

    @Test
    public void contactListOpensOneToOneChats() {
        seed();
        // Only department d1 is imported for this test.
        io.dcloud.uniplugin.chat.bean.Department d1 = new io.dcloud.uniplugin.chat.bean.Department();
        d1.set_id("d1");
        d1.setName("Dev");
        ContactService.getInstance().importDepartments(Collections.singletonList(d1));
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EaseContactExpandedListLayout list = contacts.findViewById(R.id.contact_list);
        // Expects two top-level entries, with two contacts under entry 1. Tapping its first child
        // must open a chat with Li (u2).
        assertEquals(2, list.getListAdapter().getGroupCount());
        assertEquals(2, list.getListAdapter().getChildrenCount(1));
        list.getListAdapter().getChildView(1, 0, false, null, list).performClick();
        Intent open = shadowOf(contacts).getNextStartedActivity();
        assertEquals("u2", open.getStringExtra("ConversationID"));
        assertEquals("Li", open.getStringExtra("ConversationName"));
        // A single tap must start exactly one activity.
        assertNull(shadowOf(contacts).getNextStartedActivity());

        // Tapping entry 0 opens a dialog listing the chat groups. Its only item, g1, must open as
        // a group chat.
        list.getListAdapter().getGroupView(0, false, null, list).performClick();
        android.app.AlertDialog groups = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, groups.getListView().getAdapter().getCount());
        shadowOf(groups).clickOnItem(0);
        Intent group = shadowOf(contacts).getNextStartedActivity();
        assertEquals("g1", group.getStringExtra("ConversationID"));
        assertTrue(group.getBooleanExtra("IsGroup", false));
    }
}

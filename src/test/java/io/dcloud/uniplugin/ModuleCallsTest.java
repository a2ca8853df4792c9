/*
 * Checks module calls made through PluginHost with no chat server running. Each test builds a host
 * whose emitted lines go to lines, then asserts either on Robolectric shadows (permission
 * requests, toasts, notifications, power manager, services) or on those lines in order. Tests that
 * need a session start from TestData.loggedIn, and pushed messages are fed straight into
 * WebSocketStateRunning.handleMsg instead of arriving over a socket.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.base.database.ChatDAO;
import io.dcloud.uniplugin.chat.services.ContactService;
import io.dcloud.uniplugin.chat.websocket.websocketState.WebSocketStateRunning;
import io.dcloud.uniplugin.example.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The module's calls that need no server: permissions, settings, the foreground service and the
 * local database reads answered through the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleCallsTest {
    /**
     * Emitted lines in order; localReadsAnswerThroughTheCallback reads them by index, so each of
     * its calls is expected to add exactly one line.
     */
    private final List<String> lines = new ArrayList<>();

    @Test
    public void permissionsAreAskedForAndDenialsToast() throws Exception {
        PluginHost host = new PluginHost(lines::add);
        host.call("requestPermissions", Collections.emptyList());
        // requestPermissions asks for the camera and the microphone in one request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(host.page).getLastRequestedPermission().requestedPermissions);
        // The module answers request codes 11111 and 11112: denying both at 11111 gives the camera
        // toast, and a denied storage write at 11112 gives a different toast.
        host.module.onRequestPermissionsResult(11111, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请开启相机权限", ShadowToast.getTextOfLatestToast());
        host.module.onRequestPermissionsResult(11112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("写文件权限限制", ShadowToast.getTextOfLatestToast());

        // With image access denied, requestFilePermissions asks for both media image and media
        // video access.
        shadowOf(host.page.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        host.call("requestFilePermissions", Collections.emptyList());
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                shadowOf(host.page).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notificationSettingsBatteryAndTheForegroundService() throws Exception {
        Context context = TestData.loggedIn("u1");
        PluginHost host = new PluginHost(lines::add);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        host.call("useDefNotification", Arrays.asList(false));
        // With the default notification off, a pushed text posts no notification.
        new WebSocketStateRunning().handleMsg(TestData.pushed("u2", "Li", "Text", "quiet", 1));
        assertEquals(0, notifications.size());
        host.call("useDefNotification", Arrays.asList(true));
        host.call("useDefUI", Arrays.asList(false));
        new WebSocketStateRunning().handleMsg(TestData.pushed("u2", "Li", "Text", "shown", 2));
        // With it back on, the next push posts exactly one notification.
        assertEquals(1, notifications.size());
        // without the default UI a tap opens no screen of the plug-in's
        assertNull(notifications.getAllNotifications().get(0).contentIntent);

        // the request is made only while the app is not exempt
        lines.clear();
        host.call("ignoreBatteryOptimization", Collections.emptyList());
        // While the app is not exempt, the call emits exactly one line; once the shadow power
        // manager marks the package as exempt, it emits none.
        assertEquals(1, lines.size());
        shadowOf((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        lines.clear();
        host.call("ignoreBatteryOptimization", Collections.emptyList());
        assertTrue(lines.isEmpty());

        SettingUtil.getInstance(context).setHttpHost("127.0.0.1");
        host.call("startForgroundService", Collections.emptyList());
        // The started line records the service class and the StartSip action it was started with.
        assertTrue(lines.contains("{\"started\":\"io.dcloud.uniplugin.webrtc.BackgroundService\",\"data\":{\"action\":\"StartSip\"}}"));
        // The service is expected to have moved to the foreground with a notification attached.
        assertTrue(shadowOf(host.services.get(0)).isLastForegroundNotificationAttached());
    }

    @Test
    public void localReadsAnswerThroughTheCallback() throws Exception {
        Context context = TestData.loggedIn("u1");
        PluginHost host = new PluginHost(lines::add);
        host.call("getConversationMessageList", Arrays.asList("u2", false, 0));
        // With no messages stored, the answer carries the module's no-more-data text.
        assertTrue(lines.get(0).contains("没有更多数据!"));
        new ChatDAO(context).saveMessage(TestData.text("u2", "u1", null, "hi", 10));
        // The saved message comes back in the next answer's JSON.
        host.call("getConversationMessageList", Arrays.asList("u2", false, 0));
        assertTrue(lines.get(1).contains("\"Content\":\"hi\""));

        ContactService.getInstance().importContacts(Collections.singletonList(TestData.contact("u2", "Li", "1002", "d1")));
        host.call("getContactInfoFromContactID", Arrays.asList("u2"));
        assertTrue(lines.get(2).contains("\"displayName\":\"Li\""));
        // Unknown contact and group ids are answered with the module's not-found texts, each as
        // one line.
        host.call("getContactInfoFromContactID", Arrays.asList("nobody"));
        assertTrue(lines.get(3).contains("没有找到该联系人!"));
        host.call("getGroupInfo", Arrays.asList("g9"));
        assertTrue(lines.get(4).contains("没有找到该群组!"));

        // An empty conversation id is refused with a toast and emits no line, which keeps the
        // indexes below in step.
        host.call("openConversationPage", Arrays.asList("", false, "x"));
        assertEquals("ConversationId 不能为空!", ShadowToast.getTextOfLatestToast());
        // A null conversation name is passed on to the started screen as an empty string.
        host.call("openConversationPage", Arrays.asList("u2", false, null));
        assertTrue(lines.get(5).startsWith("{\"started\":\"io.dcloud.uniplugin.chat.ui.ChatActivity\""));
        assertTrue(lines.get(5).contains("\"ConversationName\":\"\""));
        host.call("openContactListPage", Collections.emptyList());
        assertTrue(lines.get(6).startsWith("{\"started\":\"io.dcloud.uniplugin.contact.activity.ContactListActivity\""));
    }
}

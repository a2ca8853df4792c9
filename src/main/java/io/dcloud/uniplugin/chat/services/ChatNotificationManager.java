/*
 * Shows one notification per incoming chat message, keyed by an index the caller supplies, and
 * keeps at most nine on screen. notifyClient holds a wake lock while it runs. It builds the
 * notification, optionally points its tap at ChatListActivity, adds sound and LED settings to the
 * built object, vibrates and posts it. mNotifIds remembers tags in posting order so the oldest can
 * be cancelled, and cancelAll clears both the shade and that list.
 */
package io.dcloud.uniplugin.chat.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import io.dcloud.uniplugin.base.SettingUtil;
import io.dcloud.uniplugin.chat.ui.ChatListActivity;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class ChatNotificationManager {

    /**
     * Tags of posted notifications, oldest first. Each tag is a notificationIndex turned into a
     * string and pairs with NOTIF_SMS_ID.
     */
    public List<String> mNotifIds = new ArrayList<>();
    protected PowerManager.WakeLock mWakeLock;
    private Notification mNotification;
    private Intent mNotificationIntent;
    private NotificationManager mNotificationManager;
    private Vibrator mVibrator;
    private Context mContext;
    public static final String CHANNEL_ID_ECHAT_MESSAGE = "ChannelIDChatMessage";
    public static final String CHANNEL_NAME_ECHAT_MESSAGE = "ChatMessage";

    private static final int NOTIF_AVCALL_ID = 19833892;
    /**
     * Every message notification shares this ID and is told apart by its tag, so posting the same
     * index again replaces the earlier notification.
     */
    private static final int NOTIF_SMS_ID = (int) (NOTIF_AVCALL_ID + 1);
    private NotificationCompat.Builder builder;

    public ChatNotificationManager(Context context) {
        this.mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, mContext.getPackageName());
    }

    public void cancelAll() {
        mNotificationManager.cancelAll();
        mNotifIds.clear();
    }


    /**
     * Vibrates for 500 ms when the device has a vibrator, using VibrationEffect on API 26 and up
     * and the millisecond overload below that.
     */
    private void setVibration() {
        if (mVibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android26
                mVibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                mVibrator.vibrate(500);
            }
        }
    }


    public void notifyClient(int notificationIndex, String contactsID, boolean isGroup, CharSequence contents, String displayName) {
        // notify new message
        mWakeLock.acquire(10 * 60 * 1000);

        String tickerText = "";
        String tag = String.valueOf(notificationIndex);
        // keep at most 9 notifications, dropping the oldest one
        if (mNotifIds.size() >= 9) {
            // Cancel needs the same tag and ID pair the notification was posted with. A repeated
            // index is still added again, so the list can hold one tag twice.
            mNotificationManager.cancel(mNotifIds.get(0), NOTIF_SMS_ID);
            mNotifIds.remove(0);
        }
        mNotifIds.add(tag);

        // A tap target is built only when the default UI is enabled. It opens ChatListActivity
        // with the conversation ID and group flag as extras and clears the activities above it.
        if(SettingUtil.getInstance(mContext).isUseDefUI()) {
            mNotificationIntent = new Intent(mContext, ChatListActivity.class);
            Uri data = Uri.parse("Chat");
            mNotificationIntent.setData(data);
            mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mNotificationIntent.putExtra("GroupID", contactsID);
            mNotificationIntent.putExtra("IsGroup", isGroup);
            mNotificationIntent.setAction("Chat");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android26
            // API 26 and up needs a channel, and creating one that already exists is allowed, so
            // this runs on every call.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_ECHAT_MESSAGE, CHANNEL_NAME_ECHAT_MESSAGE, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(mContext, CHANNEL_ID_ECHAT_MESSAGE);
        } else {
            builder = new NotificationCompat.Builder(mContext);
        }

        builder.setAutoCancel(true);
        builder.setTicker(tickerText);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.sms_25);
        builder.setContentTitle(displayName);
        if (contents == null) {
            contents = "New Message";
        }
        builder.setContentText(contents);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(Notification.PRIORITY_HIGH);

        builder.setColorized(true);
        PendingIntent pendingIntent;
        if(SettingUtil.getInstance(mContext).isUseDefUI()) {
            // notificationIndex is the request code, so each index gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras when an index is reused.
            pendingIntent = PendingIntent.getActivity(mContext, notificationIndex, mNotificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        mNotification = builder.build();
        // These change fields of the built Notification directly, so they must run after build and
        // before notify.
        setSOUNDNotification();
        setLEDNotification();
        setVibration();
        try {
            mNotificationManager.notify(String.valueOf(notificationIndex), NOTIF_SMS_ID, mNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mWakeLock.release();
    }

    /**
     * Sets the LED notification parameters
     */
    private void setLEDNotification() {
        mNotification.ledARGB = Color.GREEN;
        mNotification.ledOnMS = 300; /* Duration of the light on */
        mNotification.ledOffMS = 1000; /* Duration of the light off */
        // The colour and timing above take effect only with FLAG_SHOW_LIGHTS set.
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
    }

    /**
     * Enables the default notification sound
     */
    private void setSOUNDNotification() {
        mNotification.defaults |= Notification.DEFAULT_SOUND;
    }
}

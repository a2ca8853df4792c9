/*
 * Keeps at most one MediaPlayer in the instance shared through instance(). startPlay first
 * releases any player already ringing, then loops the device's default ringtone using ringtone
 * audio attributes. stopPlay stops and releases it, and both methods are synchronized so they
 * cannot interleave.
 */
package io.dcloud.uniplugin.webrtc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * Plays the ringtone of an incoming call in a loop until stopped.
 */
public class MediaPlayerManager {
    private static final String TAG = "MediaPlayerManager";
    private static MediaPlayerManager sInstance;
    private MediaPlayer mPlayer;

    public static synchronized MediaPlayerManager instance() {
        if (sInstance == null) {
            sInstance = new MediaPlayerManager();
        }
        return sInstance;
    }

    public synchronized void startPlay(Context context) {
        stopPlay();
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // No default ringtone is set on the device, so nothing plays and no player is created.
        if (ringtone == null) {
            return;
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            mPlayer.setDataSource(context, ringtone);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "startPlay failed: " + e);
            // A failure at any step releases the half-built player, so the next call starts clean.
            stopPlay();
        }
    }

    public synchronized void stopPlay() {
        if (mPlayer != null) {
            try {
                // stop() throws IllegalStateException when the player never got prepared or
                // started; the exception is ignored so release still runs.
                mPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}

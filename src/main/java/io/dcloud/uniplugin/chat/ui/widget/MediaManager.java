/*
 * Keeps one static MediaPlayer. playSound releases any earlier player, then builds, prepares and
 * starts a new one; prepare blocks until the source is ready. Any failure is logged and the player
 * released. reset keeps the player for reuse, while release frees it and clears the field.
 */
package io.dcloud.uniplugin.chat.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one voice message at a time.
 */
public class MediaManager {
    private static MediaPlayer sPlayer;

    public static void playSound(Context context, String path, MediaPlayer.OnCompletionListener onCompletionListener) {
        // Releasing first stops a clip already playing, and that clip's completion listener is not
        // called.
        release();
        try {
            sPlayer = new MediaPlayer();
            sPlayer.setOnCompletionListener(onCompletionListener);
            sPlayer.setDataSource(path);
            sPlayer.prepare();
            sPlayer.start();
        } catch (Exception e) {
            Log.e("MediaManager", "playSound failed: " + e);
            release();
        }
    }

    public static void reset() {
        if (sPlayer != null) {
            sPlayer.reset();
        }
    }

    public static void release() {
        if (sPlayer != null) {
            sPlayer.release();
            sPlayer = null;
        }
    }
}

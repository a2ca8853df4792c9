/*
 * Records microphone audio into a new AMR narrowband file while the button is held, and decides on
 * release whether to hand the file on. A press starts the recorder and notes the start time. A
 * release stops it. The file reaches onFinishedRecord only on an ACTION_UP with a successful stop,
 * at least one whole second and a listener set; in every other case the file is deleted. The
 * recorder, file and start time are shared by the two steps and are meaningful only between a
 * press and its release.
 */
package io.dcloud.uniplugin.chat.ui.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import io.dcloud.uniplugin.base.FileUtils;

import java.io.File;

/**
 * Press and hold to record a voice message; on release the file and its length in seconds go to
 * the listener.
 */
public class RecordButton extends AppCompatButton {
    private OnFinishedRecordListener mListener;
    /**
     * Non-null only while a recording runs; stopRecording treats null as nothing to stop.
     */
    private MediaRecorder mRecorder;
    private File mFile;
    /**
     * Wall-clock time at which start() returned, used on release to compute the length.
     */
    private long mStartTime;

    public interface OnFinishedRecordListener {
        void onFinishedRecord(String audioPath, int time);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setText("松开 结束");
                startRecording();
                // Returning true for the press is what makes the view receive the matching up or
                // cancel.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setText("按住 说话");
                // Only a real lift of the finger sends. A cancel, such as a parent taking over the
                // gesture, stops the recording and discards it.
                stopRecording(event.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startRecording() {
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare before start. Any other order throws IllegalStateException.
            mFile = FileUtils.createMediaFile(getContext(), ".amr");
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            mStartTime = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e("RecordButton", "record failed: " + e);
            // A null recorder turns the coming release into a no-op, so nothing is sent after a
            // failed start.
            mRecorder = null;
        }
    }

    private void stopRecording(boolean send) {
        if (mRecorder == null) {
            return;
        }
        try {
            // stop() throws when no valid audio was captured, as on a very quick tap; such a take
            // is not sent.
            mRecorder.stop();
        } catch (RuntimeException e) {
            send = false;
        }
        mRecorder.release();
        mRecorder = null;
        // Integer division truncates: 1999 ms gives 1 s, while 900 ms gives 0 and the file is
        // deleted.
        int seconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
        if (send && seconds > 0 && mListener != null) {
            mListener.onFinishedRecord(mFile.getAbsolutePath(), seconds);
        } else {
            mFile.delete();
        }
    }
}

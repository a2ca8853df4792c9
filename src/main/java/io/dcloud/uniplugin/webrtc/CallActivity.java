/*
 * Full-screen screen for one audio or video call, driven by the intent extras CallType,
 * VideoEnable and PeerNumber and by the SipCallManager instance. onCreate binds the views, passes
 * both video renderers to the manager and registers a status listener. It then either shows accept
 * and decline controls for an incoming call or starts an outgoing call with makeCall. Status
 * callbacks run on the UI thread: "proceeding", "accepted" and "hangup" set which controls show,
 * start the call timer, or close the screen one second later. Buttons toggle microphone, camera,
 * speaker and camera facing, and onDestroy releases the renderers.
 */
package io.dcloud.uniplugin.webrtc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.uniplugin.base.SdpUtil;
import io.dcloud.uniplugin.base.UtilTools;

import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import uni.dcloud.io.uniplugin_module.R;

public class CallActivity extends Activity {
    private static final String TAG = "CallActivity";

    private SurfaceViewRenderer local_video_view;
    private SurfaceViewRenderer remote_video_view;
    private LinearLayout local_video_area;
    private LinearLayout function_area;//视频通话下方控件区域
    private ImageView acceptVideo,hangup,audio_enable,video_enable,switch_camera,wai_fang;
    /**
     * Obtained from SipCallManager.getInstance in onCreate; every call action and status on this
     * screen goes through it.
     */
    private SipCallManager callManager;

    private TextView peerNumber_voice,peerNumber_video;
    private Chronometer mCallTimer;//计时器

    private LinearLayout voice_icon_area;


    /**
     * Offset from the finger's raw screen position to the preview's position, captured on
     * ACTION_DOWN and added back on each ACTION_MOVE.
     */
    private float mPreviewX, mPreviewY;

    /**
     * Last status string received from the manager, starting as "registered"; the hangup button
     * reads it to choose between hanging up and declining.
     */
    private String mStatus;

    /** The keyguard lock disabled in onCreate; onDestroy re-enables it. */
    private KeyguardManager.KeyguardLock mKeyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sip_main_layout);

        // Lifts the keyguard until onDestroy and sets window flags so that an incoming call shows
        // over the lock screen and turns the screen on.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        @SuppressLint("MissingPermission") KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("keyguard");
        lock.disableKeyguard(); // 开启屏幕
        mKeyguardLock = lock;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mCallTimer = findViewById(R.id.current_call_timer);//计时器
        acceptVideo = findViewById(R.id.jie_tong);
        hangup = findViewById(R.id.gua_duan);
        hangup.setVisibility(View.GONE);
        local_video_view = findViewById(R.id.local_video_view);
        remote_video_view = findViewById(R.id.remote_video_view);
        local_video_area = findViewById(R.id.local_video_area);

        function_area = findViewById(R.id.function_area_lin);
        voice_icon_area = findViewById(R.id.voice_icon_area);
        audio_enable = findViewById(R.id.mai_ke_feng);
        video_enable = findViewById(R.id.change_off);
        switch_camera = findViewById(R.id.change_cam);
        wai_fang = findViewById(R.id.mian_ti);
        peerNumber_voice = findViewById(R.id.peerNumber_in);
        peerNumber_video = findViewById(R.id.peerNumber_out);
        callManager = SipCallManager.getInstance(this);
        // Passes the local and remote renderers to the manager before any call is made or accepted
        // further down.
        callManager.createRenders(local_video_view, remote_video_view);
        remote_video_view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Non-null starting status, so the hangup click can compare it before any callback
        // arrives; any value other than "accepted" makes an unanswered incoming call be declined.
        mStatus = "registered";

        local_video_area.setVisibility(View.VISIBLE);
        remote_video_view.setVisibility(View.VISIBLE);
        voice_icon_area.setVisibility(View.GONE);

        // Video accept icon by default; an audio-only incoming call swaps it for the plain accept
        // icon further down.
        acceptVideo.setBackground(ContextCompat.getDrawable(this, R.drawable.accept_video));

        // Registered before makeCall runs at the end of onCreate, so statuses from the outgoing
        // call reach this listener.
        callManager.setOnStatusChanged(new SipCallManager.OnStatusChanged() {
            @Override
            public void onStatusChanged(String status, JSONObject jsonObject) {
                // Stored on the calling thread before the UI work is posted, so a hangup click
                // sees the newest status even if the posted block has not run yet.
                mStatus = status;
                // Callbacks may arrive off the UI thread, so every view change is posted to it.
                runOnUiThread(()->{
                    // On "hangup", the result's SIP response code picks the toast: 200 ended, 487
                    // not answered (incoming calls only), 603 or 486 refused, 480 offline or
                    // refused, 404 no such user, 408 timed out. Other codes show nothing, and the
                    // screen closes in every case.
                    if (status.equalsIgnoreCase("hangup")){
                        if(jsonObject != null && jsonObject.has("result")){
                            JSONObject result = jsonObject.optJSONObject("result");
                            if(result != null) {
                                int code = result.optInt("code");
                                String reason = result.optString("reason");
                                if (code == 200) {
                                    Toast.makeText(CallActivity.this,"已挂断",Toast.LENGTH_SHORT).show();
                                }
                                if (code == 487) {
                                    if(getIntent().getStringExtra("CallType").equalsIgnoreCase("IncomingCall")) {
                                        Toast.makeText(CallActivity.this, "未接听", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (code == 603 || code == 486) {
                                    Toast.makeText(CallActivity.this,"拒绝",Toast.LENGTH_SHORT).show();
                                }
                                if (code == 480) {
                                    Toast.makeText(CallActivity.this,"对方不在线或拒接电话",Toast.LENGTH_SHORT).show();
                                }
                                if (code == 404) {
                                    Toast.makeText(CallActivity.this,"用户不存在",Toast.LENGTH_SHORT).show();
                                }
                                if (code == 408) {
                                    Toast.makeText(CallActivity.this,"呼叫超时",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        finishActivity();
                    }
                    // Runs for every status, not just hangup: when the result has displayname, the
                    // peer number comes from displayname, or from username if displayname is
                    // empty, with double quotes stripped (a quoted "1001" becomes 1001). The
                    // result is stored on the manager before the "accepted" block below reads it
                    // back.
                    if(jsonObject != null && jsonObject.has("result")) {
                        if (jsonObject.optJSONObject("result").has("displayname")) {
                            String displayNameObj = jsonObject.optJSONObject("result").optString("displayname");
                            String displayName = displayNameObj.replace("\"", "");
                            String usernameObj = jsonObject.optJSONObject("result").optString("username");
                            String username = usernameObj.replace("\"","");
                            String peerNumber = SdpUtil.getPeerNumberFromRemoteAddress(UtilTools.isEmpty(displayName)?username:displayName);
                            CallActivity.this.callManager.setOppositePeerNumber(peerNumber);
                        }
                    }

                    // The audio-only layout is used only when this side did not ask for video
                    // (VideoEnable extra false) and the remote side offers none; if either side
                    // wants video, the video layout is shown.
                    if (status.equalsIgnoreCase("accepted")){
                        acceptVideo.setVisibility(View.GONE);
                        hangup.setVisibility(View.VISIBLE);
                        audio_enable.setVisibility(View.VISIBLE);
                        wai_fang.setVisibility(View.VISIBLE);
                        Intent intent = getIntent();
                        boolean videoEnable = intent.getBooleanExtra("VideoEnable",false);
                        if(!videoEnable && !callManager.remoteEnableVideo()){
                            local_video_area.setVisibility(View.GONE);
                            remote_video_view.setVisibility(View.GONE);
                            video_enable.setVisibility(View.GONE);
                            switch_camera.setVisibility(View.GONE);
                            voice_icon_area.setVisibility(View.VISIBLE);
                            peerNumber_voice.setText(callManager.getOppositePeerNumber());

                        }else {
                            video_enable.setVisibility(View.VISIBLE);
                            switch_camera.setVisibility(View.VISIBLE);
                            remote_video_view.setVisibility(View.VISIBLE);
                            local_video_area.setVisibility(View.VISIBLE);
                            voice_icon_area.setVisibility(View.GONE);
                            peerNumber_video.setText(callManager.getOppositePeerNumber());
                        }

                        // Icons mirror the manager's actual microphone and camera state at
                        // acceptance rather than assuming both are on.
                        if (callManager.videoEnable()){
                            video_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.camera_kai));
                        }else {
                            video_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.camera_guan));
                        }
                        if (callManager.audioEnable()){
                            audio_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.maikefeng_kai));
                        }else {
                            audio_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.maikefeng_guan));
                        }
                        // The timer starts from zero when the call is accepted.
                        updateCurrentCallTimer();
                    }
                    // While the call is proceeding, hangup is the only call control left; media
                    // controls wait for acceptance.
                    if (status.equalsIgnoreCase("proceeding")){
                        hangup.setVisibility(View.VISIBLE);
                        acceptVideo.setVisibility(View.GONE);
                        video_enable.setVisibility(View.GONE);
                        audio_enable.setVisibility(View.GONE);
                        switch_camera.setVisibility(View.GONE);
                        wai_fang.setVisibility(View.GONE);
                    }
                });
            }
        });

        //移动视频画面监听器
        local_video_area.setOnTouchListener(onTouchListener);

        // A call with remote video is accepted only once camera and microphone are both granted.
        // If a permission request is launched instead, onRequestPermissionsResult accepts once
        // both are granted. Audio-only calls are accepted without a permission check.
        acceptVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callManager.remoteEnableVideo()){
                    if (!checkPermissions()){
                        return;
                    }else {
                        callManager.acceptIncomingCall();
                    }
                }else {
                    callManager.acceptIncomingCall();
                }
            }
        });
        hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                String callType = intent.getStringExtra("CallType");
                // An accepted call or any outgoing call is hung up; an incoming call not yet
                // accepted is declined instead. The screen then closes after the one-second delay.
                if (mStatus.equalsIgnoreCase("accepted")||callType.equalsIgnoreCase("OutGoing")){
                    callManager.hangupCall();
                }else {
                    callManager.declineIncomingCall();
                }
                finishActivity();
            }
        });
        switch_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callManager.switchCamera();
            }
        });
        audio_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is picked from the state before the toggle: if the microphone is off
                // now, the "on" icon is shown, then the state is flipped.
                if (!callManager.audioEnable()){
                    audio_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.maikefeng_kai));
                }else {
                    audio_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.maikefeng_guan));
                }
                callManager.setAudioEnable(!callManager.audioEnable());
            }
        });
        video_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the microphone: icon from the pre-toggle state, then the local
                // camera state is flipped.
                if (!callManager.videoEnable()){
                    video_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.camera_kai));
                }else {
                    video_enable.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.camera_guan));
                }
                callManager.setLocalVideoEnable(!callManager.videoEnable());
            }
        });
        wai_fang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves audio to the earpiece when the speaker is on, otherwise to the speaker,
                // and sets the icon to match the new route.
                if (callManager.isSpeakerphoneOn(CallActivity.this)){
                    callManager.deviceChangeToHeadPhone(CallActivity.this);
                    wai_fang.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.mianti_guan));
                }else {
                    callManager.changeToSpeaker(CallActivity.this);
                    wai_fang.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.mianti_kai));
                }
            }
        });
        remote_video_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the remote video shows or hides the control row beneath it.
                if (function_area.getVisibility() == View.GONE) {
                    function_area.setVisibility(View.VISIBLE);
                } else {
                    function_area.setVisibility(View.GONE);
                }
            }
        });
        Intent intent = getIntent();
        // Sets the starting layout from CallType; any value other than "IncomingCall" is treated
        // as an outgoing call.
        if (intent.getStringExtra("CallType").equalsIgnoreCase("IncomingCall")){
            hangup.setVisibility(View.VISIBLE);
            acceptVideo.setVisibility(View.VISIBLE);
            audio_enable.setVisibility(View.GONE);
            video_enable.setVisibility(View.GONE);
            wai_fang.setVisibility(View.GONE);
            switch_camera.setVisibility(View.GONE);
            // Video surfaces stay hidden until acceptance; the remote video offer only decides
            // whether the number shows in the video or the voice area and which accept icon is
            // used.
            local_video_area.setVisibility(View.GONE);
            remote_video_view.setVisibility(View.GONE);
            if(callManager.remoteEnableVideo()){
                peerNumber_video.setVisibility(View.VISIBLE);
                voice_icon_area.setVisibility(View.GONE);
                peerNumber_video.setText(callManager.getOppositePeerNumber());
            }else {
                voice_icon_area.setVisibility(View.VISIBLE);
                peerNumber_video.setVisibility(View.GONE);
                acceptVideo.setBackground(ContextCompat.getDrawable(this, R.drawable.accept));
                peerNumber_voice.setText(callManager.getOppositePeerNumber());
            }
        }else {
            hangup.setVisibility(View.VISIBLE);
            audio_enable.setVisibility(View.VISIBLE);
            video_enable.setVisibility(View.GONE);
            wai_fang.setVisibility(View.VISIBLE);
            switch_camera.setVisibility(View.GONE);
            acceptVideo.setVisibility(View.GONE);
            // The outgoing layout follows this side's VideoEnable extra, which defaults to audio
            // when missing; the same flag is passed to makeCall.
            boolean videoEnable = intent.getBooleanExtra("VideoEnable",false);
            if(videoEnable){
                peerNumber_video.setVisibility(View.VISIBLE);
                voice_icon_area.setVisibility(View.GONE);
                peerNumber_video.setText(intent.getStringExtra("PeerNumber"));
            }else {
                local_video_area.setVisibility(View.GONE);
                remote_video_view.setVisibility(View.GONE);
                video_enable.setVisibility(View.GONE);
                switch_camera.setVisibility(View.GONE);
                voice_icon_area.setVisibility(View.VISIBLE);
                peerNumber_video.setVisibility(View.GONE);
                peerNumber_voice.setText(intent.getStringExtra("PeerNumber"));
            }
            String peerNumber = intent.getStringExtra("PeerNumber");
            SipCallManager.getInstance(CallActivity.this).makeCall(peerNumber,videoEnable);
        }

        // The speaker icon starts from the device's current audio route, which may already be the
        // speaker.
        if (callManager.isSpeakerphoneOn(this)){
            wai_fang.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.mianti_kai));
        }else {
            wai_fang.setBackground(ContextCompat.getDrawable(CallActivity.this, R.drawable.mianti_guan));
        }
    }

    /**
     * Drags the preview. ACTION_DOWN stores the offset from finger to view, and each ACTION_MOVE
     * places the view at finger plus offset with a zero-length animation. Example: view x 100 and
     * finger rawX 150 give an offset of -50, so a finger at 300 puts the view at 250. Returning
     * true on DOWN keeps the MOVE events coming; other actions return false.
     */
    private boolean moveLocalPreview(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPreviewX = view.getX() - event.getRawX();
                mPreviewY = view.getY() - event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                view.animate()
                        .x(event.getRawX() + mPreviewX)
                        .y(event.getRawY() + mPreviewY)
                        .setDuration(0)
                        .start();
                return true;
        }

        return false;
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so this listener
     * already exists when onCreate attaches it to the preview area.
     */
    private View.OnTouchListener onTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return moveLocalPreview(view, event);
                }
            };

    /**
     * Both are requested together, even when only one is missing.
     */
    private static String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Lets onRequestPermissionsResult recognise the result of this class's own request.
     */
    final int REQUEST_PERMISSION_CODE = 11111;

    /**
     * Returns true only when microphone and camera are both granted, checking the microphone
     * first. For a missing permission it shows a toast when Android says a rationale is due, or
     * otherwise requests both. Either way it returns false, so the caller does not accept yet.
     */
    private boolean checkPermissions() {
        boolean android_audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (android_audio) {
            boolean android_camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!android_camera) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
                }
            }
            return android_camera;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            boolean allPass = true;
            // The names and results arrays are read as parallel, as Android delivers them. Entries
            // for other permissions are ignored, and each denied camera or microphone entry shows
            // its own toast.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (Manifest.permission.CAMERA.equals(permission)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPass = false;
                        Toast.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
                    }
                }
                if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPass = false;
                        Toast.makeText(this, "请开启麦克风权限", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The accept deferred by the accept button happens here once both permissions are
            // granted.
            if (allPass) {
                callManager.acceptIncomingCall();
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void updateCurrentCallTimer(){
        // Base is set to the current elapsed-realtime clock, so the chronometer reads from 00:00.
        mCallTimer.setBase(SystemClock.elapsedRealtime());
        mCallTimer.start();
    }

    /**
     * Posts finish on the main looper one second later, leaving time for a hangup toast to appear
     * before the screen closes.
     */
    private void finishActivity(){
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            CallActivity.this.finish();
        }, 1000);
    }

    /**
     * Called from onDestroy: stops the timer and frees the resources held by both renderers; only
     * the timer is null-checked.
     */
    private void clearSource(){
       if(mCallTimer != null){
           mCallTimer.stop();
           mCallTimer = null;
       }
        remote_video_view.release();
        local_video_view.release();
        remote_video_view = null;
        local_video_view = null;
    }

    @Override
    protected void onDestroy() {
        // Renderers are released before the keyguard is restored and before the superclass
        // teardown.
        clearSource();
        mKeyguardLock.reenableKeyguard();
        super.onDestroy();
    }
}

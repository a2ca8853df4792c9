/*
 * Runs HTTP requests on one background HandlerThread. sendHttpMsgToAss packs a HttpMsgType and an
 * extra string into a Bundle and posts it to the handler, and the handler's callback passes it to
 * sendHttpMsg. sendHttpMsg fetches the JSON through HttpClient.httpDataGet and hands it to the
 * HttpMsg's sendBroadcast. start must run before any send, because until then mHandler is null and
 * sends return false; stop drops queued messages and quits the thread. Until the session flag
 * IsLoginSuccess is true, only Login messages are accepted.
 */
package io.dcloud.uniplugin.chat.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import io.dcloud.uniplugin.base.HttpClient;
import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.HttpMsgType;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.interfaces.BaseService;

public class HttpService implements BaseService {
    private static String TAG = HttpService.class.getName();

    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;

    private static HttpService sInstance = null;

    /**
     * The one what code the handler callback acts on; any other value is logged and ignored.
     */
    private static final int HTTP_TO_ASS = 1;

    /**
     * Bundle keys written by sendHttpMsgToAss and read back by sendHttpMsg, so both sides must
     * keep the same text.
     */
    private static final String HTTP_MSG_TYPE = "http_msg_type";
    private static final String HTTP_MSG_EXTEND = "http_msg_extend";

    /**
     * Compared with LoginResponse.getResult in LoginService.saveLoginData; any other result code
     * means nothing is saved.
     */
    public static int KEY_ID_SUCCESS = 200;
    public static int KEY_ID_EXPIRED = 5201;

    /**
     * Creates the single instance on first use; synchronized so two threads calling at once still
     * share one object.
     */
    public synchronized static HttpService instance() {
        if (sInstance == null) {
            sInstance = new HttpService();
        }
        return sInstance;
    }

    /**
     * Reports only whether the singleton exists, not whether start has created the handler thread.
     */
    public boolean isReady() {
        if (sInstance != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean start() {
        //创建独立的线程
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.setPriority(Thread.MAX_PRIORITY);
        mHandlerThread.start();
        Log.e(TAG, "my id is " + mHandlerThread.getThreadId());
        // Bound to the new thread's looper, so handleMessage, and with it the blocking HTTP call,
        // runs off the caller's thread.
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                if (message == null) {
                    Log.e(TAG, "The message is null");
                    return false;
                }
                switch (message.what) {

                    case HTTP_TO_ASS: {
                        Log.e(TAG, "handleMessage--->begin to send http msg to ass");
                        sendHttpMsg(message);
                        break;

                    }
                    default:
                        Log.e(TAG, "The message is unknow");
                        break;
                }
                // Returning true marks the message as handled, so the Handler's own handleMessage
                // is not called.
                return true;
            }
        });


        return true;
    }

    @Override
    public boolean stop() {

        Log.e(TAG, "stop");
        if (mHandler != null) {
            // A null token removes every pending message and callback, so queued requests are
            // dropped rather than sent after stop.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mHandlerThread != null) {
            // After quit the thread cannot be reused; a later start builds a new thread and
            // handler.
            mHandlerThread.quit();
            mHandlerThread = null;
        }


        return true;
    }


    /**
     * Runs on the handler thread and blocks there until httpDataGet returns, so queued requests
     * are sent one at a time, in order.
     */
    public void sendHttpMsg(Message message) {
        Bundle bundle = message.getData();
        if (bundle == null) {
            Log.e(TAG, "The message data is null");
            return;
        }

        String extend = bundle.getString(HTTP_MSG_EXTEND);

        HttpMsgType httpMsgType = (HttpMsgType) bundle.getSerializable(HTTP_MSG_TYPE);

        // With no type there is no HttpMsg to call, so nothing is broadcast for this message.
        if (httpMsgType == null) {
            return;
        }

        HttpMsg httpMsg = httpMsgType.getmHttpMsg();
        String jsonRes = HttpClient.httpDataGet(httpMsg, extend);
        httpMsg.sendBroadcast(jsonRes);

    }

    /**
     * 主要是给ass发送Http消息的接口，登录成功之前只允许发送登录消息
     *
     * @param msgType 消息类型
     * @param data    附加数据
     */
    public boolean sendHttpMsgToAss(HttpMsgType msgType, String data) {
        if (mHandler == null) {
            Log.e(TAG, "mHandler is null");
            return false;
        }
        if (mHandlerThread == null) {
            Log.e(TAG, "HandlerThread is quit");
            return false;
        }
        // Login gate: a Login message always passes this check, and other types are refused until
        // saveLoginData has stored IsLoginSuccess as true.
        if (!SessionManager.getInstance().getBool("IsLoginSuccess", false) && msgType != HttpMsgType.Login) {
            Log.e(TAG, "Can not send any message to ass before logined");
            return false;
        }
        Log.e(TAG, "Begin to send " + msgType.toString() + " to ass");
        Log.d(TAG, "msgType : " + msgType.toString());
        // Locks on the singleton, so callers on different threads build and queue their messages
        // one after another.
        synchronized (sInstance) {
            Message message = mHandler.obtainMessage();
            if (message == null) {
                Log.e(TAG, "message is null");
                return false;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable(HTTP_MSG_TYPE, msgType);
            bundle.putString(HTTP_MSG_EXTEND, data);
            message.setData(bundle);
            message.what = HTTP_TO_ASS;
            // Only enqueues the message; the reply arrives later through the broadcast, so a true
            // return means queued, not sent.
            message.sendToTarget();
        }

        return true;
    }
}

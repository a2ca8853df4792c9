/*
 * Responds to connectivity broadcasts by asking NetworkUtil whether a network is usable, and acts
 * only when that answer differs from the last one. When the network becomes available, it asks
 * SipCallManager to check whether to reconnect automatically. If the session's IsLoginSuccess flag
 * is true, it also asks the socket client to check its connection.
 */
package io.dcloud.uniplugin.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.chat.websocket.AsyncSocketClient;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Starts true, so a first broadcast that finds a usable network does nothing.
     */
    public boolean isNetworkAvailable = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = NetworkUtil.isNetworkAvailable(context);
        if (isNetworkAvailable == available){
            return;
        }
        isNetworkAvailable = available;
        if (isNetworkAvailable==true){
            SipCallManager.getInstance(context).checkIfNeedAutoConnect();
            if (SessionManager.getInstance().getBool("IsLoginSuccess", false)){
                AsyncSocketClient.instance().checkSocketConnectState();
            }
        }
    }
}

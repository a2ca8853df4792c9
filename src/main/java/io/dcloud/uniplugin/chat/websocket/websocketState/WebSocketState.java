/*
 * Base state for the socket client: handleMsg parses one incoming JSON text, accepts it only if it
 * carries jsonrpc version 1.0, records its numeric id, then dispatches by whichever of method,
 * result or error is present. Subclasses override the protected hooks processResult, processError
 * and processEvent, and stateChangeCheck to swap the client's state object. Parsed fields are kept
 * on the instance, so a hook reads the current message from wsMessage and mMsgStr as set by the
 * latest handleMsg call.
 */
package io.dcloud.uniplugin.chat.websocket.websocketState;

import android.util.Log;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.chat.websocket.AsyncSocketClient;
import io.dcloud.uniplugin.chat.websocket.event.JsonMsgConst;

import java.util.Map;

public class WebSocketState {
    private static final String TAG = WebSocketState.class.getSimpleName();
    protected AsyncSocketClient asyncSocketClient;

    /**
     * Id of the request this state sent, compared with mReceivedRpcId to match a reply.
     */
    protected Long mRpcId;
    protected Long mReceivedRpcId;

    protected String mMethod;
    protected String mRpcType;
    protected String mJsonrpcVersion;
    protected String mMsgStr;

    public Map wsMessage;

    public WebSocketState() {
        asyncSocketClient = AsyncSocketClient.instance();
    }

    public void setRpcId(Long rpcId){
        this.mRpcId = rpcId;
    }
    public Long getmRpcId(){
        return mRpcId;
    }

    public void stateChangeCheck(){}

    public void handleMsg(String msgStr){

        mMsgStr = msgStr;
        Map msg = null;
        try {
            msg = GsonUtil.jsonToMap(msgStr);
            if ((msg != null) && (msg.keySet().size() > 0)) {
                wsMessage = msg;
                if (msg.containsKey(JsonMsgConst.Header.JSONRPC)) {
                    mJsonrpcVersion = (String) msg.get(JsonMsgConst.Header.JSONRPC);
                    if ((mJsonrpcVersion != null) && (mJsonrpcVersion.equalsIgnoreCase(JsonMsgConst.Value.JSONRPC_VERSION_1_0))) {
                        if (msg.containsKey(JsonMsgConst.Header.ID)) {
                            // Gson parses JSON numbers in a map as Double, so an id of 7 arrives
                            // as 7.0 and rounds to 7L.
                            Double id = (Double) msg.get(JsonMsgConst.Header.ID);
                            mReceivedRpcId = Math.round(id);
                        }

                        mRpcType = getJsonrpcType(msg);
                        if (mRpcType != null) {
                            processByJsonRpcType();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure, such as a non-string jsonrpc or a non-numeric id, is
            // logged and the message is dropped.
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Priority is method, then result, then error; a map with both result and error is treated as
     * a result.
     */
    private String getJsonrpcType(Map msg){
        if(msg == null){
            return null;
        }

        if (msg.containsKey(JsonMsgConst.Header.METHOD)) {
            return JsonMsgConst.Header.METHOD;
        } else if(msg.containsKey(JsonMsgConst.Header.RESULT)){
            return JsonMsgConst.Header.RESULT;
        } else if(msg.containsKey(JsonMsgConst.Header.ERROR)){
            return JsonMsgConst.Header.ERROR;
        }
        return null;
    }

    private void processByJsonRpcType(){
        if (mRpcType == null) {
            Log.i(TAG, "rpctype is null");
            return;
        }

        switch (mRpcType) {
            case JsonMsgConst.Header.ERROR:
                processError();
                break;
            case JsonMsgConst.Header.METHOD:
                processByMethod();
                break;
            case JsonMsgConst.Header.RESULT:
                processResult();
                break;
            default:
                ;
        }
    }

    private void processByMethod() {
            mMethod = (String) wsMessage.get(JsonMsgConst.Header.METHOD);
            // Only the event method is dispatched; other methods such as login or heartbeat fall
            // through silently.
            switch (mMethod) {
                case JsonMsgConst.Method.EVENT:
                    processEvent();
                    break;
                default:
                    ;
            }
    }

    protected void processResult() {
        if(mMsgStr != null){
            Log.e(TAG, mMsgStr);
        }
    }

    protected void processError() {
        if(mMsgStr != null){
            Log.e(TAG, mMsgStr);
        }
    }

    protected void processEvent(){}

}

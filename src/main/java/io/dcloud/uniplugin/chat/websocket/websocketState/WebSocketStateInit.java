/*
 * Initial state: on the client's state check it always moves to the logging state; results are
 * only logged.
 */
package io.dcloud.uniplugin.chat.websocket.websocketState;

public class WebSocketStateInit extends WebSocketState {

    @Override
    public void stateChangeCheck() {
        asyncSocketClient.setmState(new WebSocketStateLogging());
    }

    @Override
    protected void processResult() {
        super.processResult();
    }
}

package io.dcloud.uniplugin.base;

/**
 * The fields every answer of the chat server's /command carries.
 */
public class HttpBaseResponse {
    private String Message;
    private int Result;
    private boolean Succeed;

    public String getMessage() {
        return Message;
    }

    public int getResult() {
        return Result;
    }

    public boolean isSucceed() {
        return Succeed;
    }
}

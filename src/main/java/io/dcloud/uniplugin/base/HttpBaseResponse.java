package io.dcloud.uniplugin.base;

/**
 * The fields every answer of the chat server's /command carries.
 */
public class HttpBaseResponse {
    private String Command;
    private String ActionID;
    private String Message;
    private String Response;
    private int Result;
    private boolean Succeed;

    public String getCommand() {
        return Command;
    }

    public String getActionID() {
        return ActionID;
    }

    public String getMessage() {
        return Message;
    }

    public String getResponse() {
        return Response;
    }

    public int getResult() {
        return Result;
    }

    public boolean isSucceed() {
        return Succeed;
    }
}

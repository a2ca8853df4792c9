/*
 * Holds the reply to a file upload: HttpPath plus the Command, Succeed, Message, ActionID and
 * Response fields, all as strings with plain accessors.
 */
package io.dcloud.uniplugin.chat.bean;

public class ChatUploadFileResult {

    /**
     * The only field beyond the common reply set.
     */
    private String HttpPath;
    private String Command;
    /**
     * Succeed is a String here rather than a boolean, so callers compare its text instead of
     * testing a flag.
     */
    private String Succeed;
    private String Message;
    private String ActionID;
    private String Response;

    public String getHttpPath() {
        return HttpPath;
    }

    public void setHttpPath(String httpPath) {
        this.HttpPath = httpPath;
    }

    public String getCommand() {
        return Command;
    }

    public void setCommand(String command) {
        this.Command = command;
    }

    public String getSucceed() {
        return Succeed;
    }

    public void setSucceed(String succeed) {
        this.Succeed = succeed;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    public String getActionID() {
        return ActionID;
    }

    public void setActionID(String ActionID) {
        this.ActionID = ActionID;
    }

    public String getResponse() {
        return Response;
    }

    public void setResponse(String response) {
        this.Response = response;
    }
}

/*
 * Models a department listing reply: the common reply fields, a count, and the Department entries
 * in doc, all with plain accessors.
 */
package io.dcloud.uniplugin.chat.bean;

import java.util.List;

public class GetDepartmentResponse {
    private String Response;
    private String ActionID;
    private String Command;
    /**
     * Stored independently of doc; nothing here keeps it equal to doc.size().
     */
    private int count;
    private boolean Succeed;
    /**
     * Stays null until set, so check it before iterating.
     */
    private List<Department> doc;

    public String getResponse() {
        return Response;
    }

    public void setResponse(String Response) {
        this.Response = Response;
    }

    public String getActionID() {
        return ActionID;
    }

    public void setActionID(String ActionID) {
        this.ActionID = ActionID;
    }

    public String getCommand() {
        return Command;
    }

    public void setCommand(String Command) {
        this.Command = Command;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSucceed() {
        return Succeed;
    }

    public void setSucceed(boolean Succeed) {
        this.Succeed = Succeed;
    }

    public List<Department> getDoc() {
        return doc;
    }

    public void setDoc(List<Department> doc) {
        this.doc = doc;
    }
}

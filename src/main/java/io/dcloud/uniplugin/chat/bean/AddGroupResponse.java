/*
 * Extends HttpBaseResponse with a single GroupID string, read and written through plain accessors.
 */
package io.dcloud.uniplugin.chat.bean;

import io.dcloud.uniplugin.base.HttpBaseResponse;

public class AddGroupResponse extends HttpBaseResponse {
    private String GroupID;

    public String getGroupID() {
        return GroupID;
    }

    public void setGroupID(String groupID) {
        GroupID = groupID;
    }
}

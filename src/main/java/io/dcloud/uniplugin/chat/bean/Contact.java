/*
 * Carries one contact or group member: identity, display name, role, online status,
 * group-membership flag and UI selection state. Most members are plain accessors. getPid derives a
 * parent id when none is set. The second constructor copies only id, display name and leftPeer
 * from a chat-group event entry and leaves every other field at its default.
 */
package io.dcloud.uniplugin.chat.bean;

import android.text.TextUtils;

import io.dcloud.uniplugin.chat.websocket.event.ChatGroupManageEvent;

import java.util.List;

public class Contact extends BaseBean {

    private String _id;
    private String displayName;//显示名

    /**
     * Typed as Object, so callers must check what it holds before using it.
     */
    private Object position;//显示角色

    private String type;


    private String pid;

    private String leftPeer; // 群聊，是否被踢，标志1，正常
    /**
     * Starts true, so a new contact can be selected until setCheckAble(false) is called.
     */
    private boolean checkAble = true;


    /**
     * 联系人状态
     */
    private String peerStatus;
    private List<String> attachOrgIds;

    private int status;//1是在線 0不在線

    public void setPeerStatus(String peerStatus) {
        this.peerStatus = peerStatus;
    }

    public String getPeerStatus() {
        return peerStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public  Object getPosition() {
        return position;
    }

    public void setPosition(Object position) {
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getAttachOrgIds() {
        return attachOrgIds;
    }

    public String getPid() {
        // Fallback order is pid when non-empty, else the first attachOrgIds entry, else an empty
        // string; for example, pid null with ["a","b"] gives "a", and pid null with an empty list
        // gives "".
        if (TextUtils.isEmpty(pid)) {
            if (attachOrgIds != null && attachOrgIds.size() > 0)
                return attachOrgIds.get(0);
            return "";
        }
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setAttachOrgIds(List<String> attachOrgIds) {
        this.attachOrgIds = attachOrgIds;
    }

    /**
     * 用户状态，0不在线，1在线
     *
     * @param status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    private int picId;

    public void setPicId(int picId){
        this.picId = picId;
    }

    public int getPicId(){
        return picId;
    }

    private boolean isChecked;

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Selection state, separate from getCheckable, which says whether selection is allowed at all.
     */
    public boolean getIsCheck(){
        return isChecked;
    }

    public Contact(){
    }

    public void setCheckAble(boolean checkAble) {
        this.checkAble = checkAble;
    }

    public boolean getCheckable() {
        return checkAble;
    }

    public Contact(ChatGroupManageEvent.Params.ContentInfo.ChatGroup.ChatContact userModle) {
        _id = userModle.getId();
        displayName = userModle.getDisplayName();
        leftPeer = userModle.getLeftPeer();
    }

    public String getLeftPeer() {
        return leftPeer;
    }

    public void setLeftPeer(String leftPeer) {
        this.leftPeer = leftPeer;
    }
}

/*
 * Maps each server command to the one HttpMsg subclass that builds its URL and posts its reply;
 * each constant creates its handler once, when the enum is first used.
 */
package io.dcloud.uniplugin.base;

import io.dcloud.uniplugin.base.http.HttpChangePassword;
import io.dcloud.uniplugin.base.http.HttpChatMessage;
import io.dcloud.uniplugin.base.http.HttpGetAllContactsGroups;
import io.dcloud.uniplugin.base.http.HttpGetAllDepartments;
import io.dcloud.uniplugin.base.http.HttpGetAllMemberLocation;
import io.dcloud.uniplugin.base.http.HttpGetChatMessageHistory;
import io.dcloud.uniplugin.base.http.HttpGetContactState;
import io.dcloud.uniplugin.base.http.HttpLogin;
import io.dcloud.uniplugin.base.http.HttpLogoff;
import io.dcloud.uniplugin.base.http.HttpSendShare;
import io.dcloud.uniplugin.base.http.HttpSendTextComment;
import io.dcloud.uniplugin.base.http.HttpSendUserLocation;
import io.dcloud.uniplugin.base.http.HttpStartMeeting;
import io.dcloud.uniplugin.base.http.HttpSyncShare;
import io.dcloud.uniplugin.base.http.HttpUploadFile;

public enum HttpMsgType {
    Login(new HttpLogin()),
    Logoff(new HttpLogoff()),
    ChangePassword(new HttpChangePassword()),
    GetAllDepartment(new HttpGetAllDepartments()),
    GetAllContactGroup(new HttpGetAllContactsGroups()),
    GetContactState(new HttpGetContactState()),
    GetMessageHistory(new HttpGetChatMessageHistory()),
    GetStartMeetingUrl(new HttpStartMeeting()),
    ChatMessage(new HttpChatMessage()),
    SyncShareContent(new HttpSyncShare()),
    SendTextComment(new HttpSendTextComment()),
    GetAllMemberLocation(new HttpGetAllMemberLocation()),
    UploadFile(new HttpUploadFile()),
    SendUserLocation(new HttpSendUserLocation()),
    SendShare(new HttpSendShare());



    /**
     * The handler is fixed here and has no setter, so every lookup of a constant reaches the same
     * object.
     */
    private HttpMsgType(HttpMsg httpMsg) {
        this.mHttpMsg = httpMsg;
    }

    private HttpMsg mHttpMsg;

    /**
     * Returns the shared instance, not a copy, so its mParams and any subclass state are seen by
     * every caller that uses this constant.
     */
    public HttpMsg getmHttpMsg() {
        return mHttpMsg;
    }
}

/*
 * Builds an "updateUser" request for the logged-in user. It sends the user's ID as "_id", along
 * with the display name and type taken from that user's contact record. The reply is then
 * broadcast.
 */
package io.dcloud.uniplugin.base.http;

import io.dcloud.uniplugin.base.HttpMsg;
import io.dcloud.uniplugin.base.SessionManager;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.services.ContactService;

public class HttpChangePassword extends HttpMsg {
    private static String TAG = io.dcloud.uniplugin.base.http.HttpChangePassword.class.getCanonicalName();
    private String actionType = "User";
    private String methodType = "updateUser";

    @Override
    protected void initCustomParams() {
        String loginUserID = SessionManager.getInstance().getString("LoginUserID");
        // The contact is looked up in ContactService by the login user ID, and its display name
        // and type are copied into the request.
        Contact mContact = ContactService.getInstance().getContactFromContactID(loginUserID);
        String sessionID = SessionManager.getInstance().getString("LoginSessionID");
        mParams.put("Command", "Action");
        mParams.put("Action", getActionType());
        mParams.put("Method", getMethodType());
        mParams.put("ActionID", getActionID());
        mParams.put("_id", loginUserID);
        mParams.put("SessionID", sessionID);
        mParams.put("displayName", mContact.getDisplayName());
        mParams.put("type",mContact.getType());
    }

    @Override
    public void sendBroadcast(String msg) {
        // Unlike the meeting request, an empty reply is replaced by "" and still handed to
        // defaultSendBroadcast, so the base class decides how it is reported.
        if (UtilTools.isEmpty(msg)){
            msg = "";
        }
        defaultSendBroadcast(msg);
    }

    @Override
    public String getActionType() {
        return actionType;
    }

    @Override
    public String getMethodType() {
        return methodType;
    }

    @Override
    public String getClassName() {
        return TAG;
    }
}

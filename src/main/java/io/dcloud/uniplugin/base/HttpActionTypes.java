package io.dcloud.uniplugin.base;

/**
 * Names sent as the callbackName parameter of the chat server's /command requests.
 */
public class HttpActionTypes {
    public static final String J_QUERY = "jQuery";
    public static final String J_QUERY_SEND_LOCATION = "jQuerySendLocation";
}

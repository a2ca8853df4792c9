/*
 * Pairs a transaction id with its success and error callbacks.
 */
package io.dcloud.uniplugin.webrtc;

public class JanusTransaction {
    public String tid;
    public TransactionCallbackSuccess success;
    public TransactionCallbackError error;
}

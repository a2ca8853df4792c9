/*
 * Callback run after a logoff has succeeded.
 */
package io.dcloud.uniplugin.chat.ui.listeners;

public interface LogoffListener {
    void onLogoffSuccess();
}

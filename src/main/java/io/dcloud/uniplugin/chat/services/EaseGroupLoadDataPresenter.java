/*
 * Base for presenters of the group settings screen. attachView casts the view to
 * IGroupSettingView, so attaching any other view type throws ClassCastException. detachView clears
 * the reference, and subclasses supply loading, the group name and the pinned state.
 */
package io.dcloud.uniplugin.chat.services;

import io.dcloud.uniplugin.base.EaseBasePresenter;
import io.dcloud.uniplugin.base.interfaces.ILoadDataView;
import io.dcloud.uniplugin.chat.ui.listeners.IGroupSettingView;

/**
 * Loads the members and settings that the chat settings view shows.
 */
public abstract class EaseGroupLoadDataPresenter extends EaseBasePresenter {
    public IGroupSettingView mView;

    @Override
    public void attachView(ILoadDataView view) {
        mView = (IGroupSettingView) view;
    }

    @Override
    public void detachView() {
        mView = null;
    }

    public abstract void loadData();

    public abstract String getGroupName(String groupID);

    public abstract boolean isConversationTop();
}

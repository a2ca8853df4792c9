/*
 * Base presenter for the expandable contact list: attachView keeps the view, which must implement
 * IEaseContactExpandedListView or the cast throws ClassCastException, detachView drops it, and
 * subclasses supply both loadData variants.
 */
package io.dcloud.uniplugin.contact.impl;

import io.dcloud.uniplugin.base.EaseBasePresenter;
import io.dcloud.uniplugin.base.interfaces.ILoadDataView;
import io.dcloud.uniplugin.contact.interfaces.IEaseContactExpandedListView;

/**
 * Loads departments and their contacts for the expandable contact list.
 */
public abstract class ExpandedContactPresenter extends EaseBasePresenter {
    public IEaseContactExpandedListView mView;

    @Override
    public void attachView(ILoadDataView view) {
        mView = (IEaseContactExpandedListView) view;
    }

    @Override
    public void detachView() {
        mView = null;
    }

    public abstract void loadData();

    public abstract void loadData(String filter);
}

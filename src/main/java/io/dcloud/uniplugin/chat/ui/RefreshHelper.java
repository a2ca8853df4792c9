/*
 * Ends the refresh or load-more animation of a SmartRefreshLayout and turns load-more on or off
 * depending on whether the returned page was full.
 */
package io.dcloud.uniplugin.chat.ui;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.List;

public class RefreshHelper {
    private int page_size = PAGE_SIZE;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * Number of items a full page holds; it is 10 unless the two-argument constructor sets it.
     */
    private int mPageSize = PAGE_SIZE;
    private static final int PAGE_SIZE = 10;

    public RefreshHelper(SmartRefreshLayout refreshLayout) {
        mRefreshLayout = refreshLayout;
    }

    public RefreshHelper(SmartRefreshLayout refreshLayout, int pageSize) {
        mRefreshLayout = refreshLayout;
        mPageSize = pageSize;
    }

    /**
     * 完成刷新和加载
     *
     */
    public void completeRefreshLoad() {
        completeRefreshLoad(null);
    }

    /**
     * 完成刷新和加载
     *
     */
    public void completeRefreshLoad(List t) {

        // Only the animation matching the layout's current state is finished, after a 500 ms
        // delay.
        if (mRefreshLayout.getState() == RefreshState.Refreshing) {
            mRefreshLayout.finishRefresh(500);
        } else if (mRefreshLayout.getState() == RefreshState.Loading) {
            mRefreshLayout.finishLoadMore(500);
        }

        // A null list only ends the animation and leaves the load-more setting unchanged.
        if (t == null) {
            return;
        }

        // With a page size of 10, a list of 7 items turns load-more off, while a list of 10 keeps
        // it on because more may follow.
        if (t.size() < mPageSize) {
            mRefreshLayout.setEnableLoadMore(false);
        } else {
            mRefreshLayout.setEnableLoadMore(true);
        }
    }
}

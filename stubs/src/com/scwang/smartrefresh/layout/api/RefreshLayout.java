// Small replacement for SmartRefreshLayout 1.x (the registry serves only 2.x, under another
// package): called members only.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishLoadMore(int delayed);
}

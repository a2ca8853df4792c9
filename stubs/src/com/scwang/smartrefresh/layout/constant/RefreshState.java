// Small replacement for SmartRefreshLayout 1.x's states.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None, Refreshing, Loading
}

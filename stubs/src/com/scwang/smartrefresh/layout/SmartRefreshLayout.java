// Small replacement for SmartRefreshLayout 1.x (the registry serves only 2.x, under another
// package): a layout around one list that calls the listener when the list is pulled down at its
// top (refresh) or up at its end (load more).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * Draws no header or footer and moves nothing: a drag past the touch slop at an edge only fires
 * the listener, with no pull distance to reach and no release step.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = true;
    private RefreshState mState = RefreshState.None;
    private OnRefreshLoadMoreListener mListener;
    private final int mTouchSlop;
    private float mDownY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public RefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    public RefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    public RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        mListener = listener;
        return this;
    }

    public RefreshState getState() {
        return mState;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        // Only resets the state after the delay; unlike the library there is no success flag or
        // closing animation, and finishLoadMore does the same.
        postDelayed(() -> mState = RefreshState.None, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore(int delayed) {
        return finishRefresh(delayed);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mState == RefreshState.None && getChildCount() > 0) {
            float dy = ev.getY() - mDownY;
            View list = getChildAt(0);
            if (dy > mTouchSlop && mEnableRefresh && !list.canScrollVertically(-1)) {
                start(RefreshState.Refreshing);
                return true;
            }
            if (dy < -mTouchSlop && mEnableLoadMore && !list.canScrollVertically(1)) {
                start(RefreshState.Loading);
                return true;
            }
        }
        return false;
    }

    private void start(RefreshState state) {
        mState = state;
        if (mListener != null) {
            if (state == RefreshState.Refreshing) {
                mListener.onRefresh(this);
            } else {
                mListener.onLoadMore(this);
            }
        }
    }
}

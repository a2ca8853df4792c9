package io.dcloud.uniplugin.base;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.dcloud.uniplugin.base.interfaces.ILoadDataView;

/**
 * A presenter that follows its screen's lifecycle and drops its view when the screen is destroyed.
 */
public abstract class EaseBasePresenter implements LifecycleObserver {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void attachView(ILoadDataView view);

    public abstract void detachView();

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        detachView();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the main thread: at once when already there, else posted.
     */
    public void runOnUI(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}

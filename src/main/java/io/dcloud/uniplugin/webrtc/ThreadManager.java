/*
 * Keeps one cached thread pool shared by the whole process, reached through getInstance, and hands
 * each Runnable given to runOnIOThread to that pool so it runs off the caller's thread.
 */
package io.dcloud.uniplugin.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs network work off the main thread.
 */
public class ThreadManager {
    private static final ThreadManager sInstance = new ThreadManager();
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();

    public static ThreadManager getInstance() {
        return sInstance;
    }

    public void runOnIOThread(Runnable runnable) {
        ioExecutor.execute(runnable);
    }
}

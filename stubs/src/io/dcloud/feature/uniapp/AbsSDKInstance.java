// Stand-in for the uni-app runtime's page instance (the host program): its context is the page's
// Activity, and global events go to the page's JavaScript, which a host subclass receives.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class AbsSDKInstance {
    private final Context mContext;

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Empty here; the uni-app runtime delivers the event to the page's JavaScript.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
    }
}

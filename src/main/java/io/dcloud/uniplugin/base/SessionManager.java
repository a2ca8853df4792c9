/*
 * Process-wide access point to the app's key-value settings: init stores the context, and each
 * getter or setter forwards to SharedPreferenceUtil with it. Setters ignore null or empty keys,
 * and getters then return "" or the caller's default.
 */
package io.dcloud.uniplugin.base;

import android.content.Context;

public class SessionManager {
    /**
     * Static and null until init runs; SharedPreferenceUtil keeps the first context it is given,
     * so init should come before any read or write.
     */
    public static Context mContext;


    private static SessionManager sInstance;

    /**
     * Created lazily on first call; getInstance alone sets no context.
     */
    public static SessionManager getInstance() {
        if(null == sInstance) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;

    }

    public void putStingValue(String key, String value) {
        if(key == null || key.length() == 0) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setString(key, value);
    }

    public String getString(String key) {
        if(key == null || key.length() == 0) {
            return "";
        }
        return SharedPreferenceUtil.getInstance(mContext).getString(key, "");
    }

    public void putBoolValue(String key, boolean value) {
        if(key == null || key.length() == 0) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setBool(key, value);
    }

    public boolean getBool(String key, boolean value) {
        if(key == null || key.length() == 0) {
            return value;
        }
        return SharedPreferenceUtil.getInstance(mContext).getBool(key, value);
    }

    public void putIntValue(String key, int value) {
        if(key == null || key.length() == 0) {
            return;
        }
        SharedPreferenceUtil.getInstance(mContext).setInt(key, value);
    }

    public int getInt(String key, int value) {
        if(key == null || key.length() == 0) {
            return value;
        }
        return SharedPreferenceUtil.getInstance(mContext).getInt(key, value);
    }

    /**
     * Empties the whole preferences file, so SettingUtil getters fall back to their defaults
     * afterwards.
     */
    public void clearData() {
        SharedPreferenceUtil.getInstance(mContext).clearCache();
    }
}

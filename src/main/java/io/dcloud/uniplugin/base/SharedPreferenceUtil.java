/*
 * Thin wrapper over one private SharedPreferences file used by the whole app, with typed setters,
 * getters and a clear. Every call looks the file up again through the kept context and writes with
 * apply. Values are therefore visible to readers at once, while the disk write happens later.
 */
package io.dcloud.uniplugin.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferenceUtil {
    private static SharedPreferenceUtil sInstance = null;

    private Context mContext;

    private String PREFS_NAME = "APPConfig";

    public SharedPreferenceUtil(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the first context passed; later calls reuse it whatever context they give.
     */
    public static SharedPreferenceUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SharedPreferenceUtil(context);
        }
        return sInstance;
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存字符串
     */
    public void setString(String KEY, String VALUE) {
        // A null or empty key makes each setter a no-op and each getter return its default.
        if (TextUtils.isEmpty(KEY)) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY, VALUE);
        editor.apply();
    }

    public void setBool(String KEY, boolean VALUE) {
        if (TextUtils.isEmpty(KEY)) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY, VALUE);
        editor.apply();
    }

    public void setInt(String KEY, int VALUE) {
        if (TextUtils.isEmpty(KEY)) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY, VALUE);
        editor.apply();
    }
    /**
     * 获取字符串
     */
    public String getString(String KEY, String DEFVALUE) {
        if (TextUtils.isEmpty(KEY)) {
            return DEFVALUE;
        }
        return getSharedPreferences().getString(KEY, DEFVALUE);
    }

    public boolean getBool(String KEY, boolean DEFVALUE) {
        if (TextUtils.isEmpty(KEY)) {
            return DEFVALUE;
        }
        return getSharedPreferences().getBoolean(KEY, DEFVALUE);
    }

    public int getInt(String KEY, int DEFVALUE) {
        if (TextUtils.isEmpty(KEY)) {
            return DEFVALUE;
        }
        return getSharedPreferences().getInt(KEY, DEFVALUE);
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        // Removes every key in the file, credentials and server settings included.
        getSharedPreferences().edit().clear().apply();
    }
}

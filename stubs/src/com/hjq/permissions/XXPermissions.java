// Small replacement for XXPermissions (the package the code imports is not served). The project
// asks it only for REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: onGranted when the app is already exempt,
// otherwise the system's battery-optimisation request is opened.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class XXPermissions {
    private final Context mContext;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Context context) {
        mContext = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        mPermissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isIgnoringBatteryOptimizations(mContext.getPackageName())) {
            callback.onGranted(new ArrayList<>(mPermissions), true);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + mContext.getPackageName()));
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The callback never runs after the system screen closes, unlike XXPermissions, which
        // reports the result on return.
        mContext.startActivity(intent);
    }
}

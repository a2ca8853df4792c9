// Stand-in for the uni-app runtime's module base class (the host program, not served by any
// registry): the host creates the module, sets mUniSDKInstance, forwards activity results and
// tells the module when the page's activity is destroyed.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}

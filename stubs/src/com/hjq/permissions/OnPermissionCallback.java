// Small replacement for XXPermissions' callback (the package the code imports is not served):
// called members only.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);
}

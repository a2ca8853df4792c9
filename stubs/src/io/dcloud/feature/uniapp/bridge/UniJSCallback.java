// Stand-in for the uni-app runtime's JavaScript callback (the host program).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}

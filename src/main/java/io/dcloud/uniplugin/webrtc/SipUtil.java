package io.dcloud.uniplugin.webrtc;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.uniplugin.base.SettingUtil;

public class SipUtil {

    private static final String INVALID_SIP_URI = "sip:invalid@open-ims.test";

    /**
     * Create a valid sip URI from peerNumber.
     *
     * "sips:" and "tel:" schemas are supported with peerNumber as URI.
     * A peerNumber without scheme and host gets the configured sip host and port.
     */
    public static String makeValidSipUri(String peerNumber, Context context) {
        // Empty or null input becomes a fixed placeholder URI rather than an error.
        if (TextUtils.isEmpty(peerNumber)) {
            return INVALID_SIP_URI;
        }
        if (peerNumber.startsWith("sip:") || peerNumber.startsWith("sips:")) {
            // '#' is percent-encoded to "%23" in the user part, e.g. "sip:12#3@h" becomes
            // "sip:12%233@h".
            return peerNumber.replace("#", "%23");
        } else if (peerNumber.startsWith("tel:")) {
            return peerNumber;
        } else if (peerNumber.contains("@")) {
            return String.format("sip:%s", peerNumber);
        } else {
            // A bare number gets the configured host and port, e.g. "(12) 3-4" with host "h" and
            // port 5060 becomes "sip:1234@h:5060". A "sip:" or "sips:" scheme on the stored host
            // is removed first.
            String proxy = SettingUtil.getInstance(context).getSipHost() + ":"
                    + SettingUtil.getInstance(context).getSipPort();
            if (proxy.startsWith("sip:") || proxy.startsWith("sips:")) {
                proxy = proxy.substring(proxy.indexOf(":") + 1);
            }
            peerNumber = peerNumber.replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
            peerNumber = peerNumber.replace("#", "%23");
            return String.format("sip:%s@%s", peerNumber, proxy);
        }
    }
}

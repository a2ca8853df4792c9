/*
 * String helpers for SIP and SDP text: a video check on an SDP body, extraction of the user part
 * from a SIP address, and rewriting of host and port to the stored HTTP server settings.
 */
package io.dcloud.uniplugin.base;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdpUtil {
    /**
     * 判断对方是否启用了视频通信
     * @param sdp
     * @return
     */

    public static boolean isVideoEnable(String sdp)
    {
        boolean videoEnable = false;
        if(!TextUtils.isEmpty(sdp))
        {
            // Lowercasing lets "M=VIDEO 9" match as well; any port starting with 1–9 counts as
            // enabled.
            sdp = sdp.toLowerCase();
            // a video line with port 0 is video the peer declined
            if(Pattern.compile("m=video [1-9]").matcher(sdp).find())
            {
                videoEnable = true;
            }
        }

        return videoEnable;
    }

    public static String getPeerNumberFromRemoteAddress(String strRemoteAddr) {

        if(TextUtils.isEmpty(strRemoteAddr)) {
            return "";
        }
        // 取 ':' 与 '@' 之间的号码，找不到时返回原地址
        String strPeerNumber = strRemoteAddr;
        Pattern p = Pattern
                .compile("(?<=:)[^@]*(?=@)");
        Matcher m = p.matcher(strRemoteAddr);
        if (m.find()) {
            strPeerNumber = m.group();
        }
        return strPeerNumber;
    }

    public static String replaceSipIp(String source) {
        // A null source throws; a port not followed by '/' is left unchanged.
        return source.replaceAll(SettingUtil.IP_REGEX, SettingUtil.getInstance(SessionManager.mContext).getHttpHost()).replaceAll(
                SettingUtil.PORT_REGEX + "/", ":" + SettingUtil.getInstance(SessionManager.mContext).getHttpPort() + "/");
    }
}

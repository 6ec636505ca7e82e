/*
 * Recognizes three QR code forms by prefix. An accepted code can be turned into a secure websocket
 * address, or its trailing payload can be extracted; the only Android dependency is TextUtils.
 */
package com.pelnemex.airmore.bridge;

import android.text.TextUtils;

import com.pelnemex.common.log.Logger;

/**
 * 二维码字符串的解析逻辑（不依赖 Activity）。
 */
public class QrCodeParser {

    public static boolean isQrCodeValid(String barCode) {
        if (TextUtils.isEmpty(barCode)) {
            return false;
        }
        if (barCode.startsWith("airmore:")) {
            return true;
        }
        if (barCode.startsWith("airmore.") && barCode.contains(":")) {
            return true;
        }
        // Needs at least four colon-separated fields, e.g. "Pelnemex:h:p:x" splits into 4 parts.
        return barCode.startsWith("Pelnemex:") && barCode.split(":").length > 3;
    }

    /**
     * Returns the text after the last colon, e.g. "a:b:c" gives "c"; empty input, no colon, or a
     * colon at the very end ("abc:") gives null.
     */
    public static String extractPayload(String qrCode) {
        if (!TextUtils.isEmpty(qrCode)) {
            int firstIndex = qrCode.lastIndexOf(":");
            int secondIndex = firstIndex + 1;
            int len = qrCode.length();
            if (firstIndex > -1 && secondIndex < len) {
                return qrCode.substring(secondIndex, len);
            }
        }
        return null;
    }

    public static String toWebSocketUrl(String barCode) {
        if (TextUtils.isEmpty(barCode)) {
            return null;
        }
        if (!isQrCodeValid(barCode)) {
            return null;
        }
        // The form checked last in isQrCodeValid uses fields 1 and 2 as host:port, and validation
        // has already ensured it has more than three fields. The bare prefix form checked first
        // maps to one fixed endpoint. The dotted form uses everything before its first colon as
        // the host and appends /wss.
        try {
            String[] url = barCode.split(":");
            StringBuilder urlStr = new StringBuilder();
            if (url[0].equals("Pelnemex") && url.length > 3) {
                urlStr.append("wss://");
                urlStr.append(url[1]).append(":").append(url[2]);
            } else if (url[0].equals("airmore")) {
                urlStr.append("wss://");
                urlStr.append("connect.example/wss");
            } else {
                urlStr.append("wss://");
                urlStr.append(url[0]).append("/wss");
            }
            return urlStr.toString();
        } catch (Exception ex) {
            Logger.error("AirMore QR code error!!");
        }
        return null;
    }
}

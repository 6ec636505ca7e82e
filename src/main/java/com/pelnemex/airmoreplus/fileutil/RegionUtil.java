package com.pelnemex.airmoreplus.fileutil;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelnemex.airmoreplus.GlobalApplication;

/**
 * The phone's region, e.g. "cn": the lower-case country code of the SIM card, "" without one.
 */
public class RegionUtil {

    public static String region = readRegion();

    private static String readRegion() {
        TelephonyManager tm = (TelephonyManager) GlobalApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getSimCountryIso();
    }
}

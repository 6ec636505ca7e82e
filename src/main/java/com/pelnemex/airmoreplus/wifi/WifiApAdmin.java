/*
 * Wraps the system WifiManager to read the current connection and to switch to a network that is
 * already saved, by SSID. connectToSsid looks up the saved configuration whose quoted SSID
 * matches. It then tries a hidden connect method through reflection, chosen by API level, and
 * falls back to enableNetwork when reflection gives nothing. Every call goes through the
 * WifiManager taken from the context given to the constructor.
 */
package com.pelnemex.airmoreplus.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelnemex.common.log.Logger;

import java.lang.reflect.Method;
import java.util.List;

/**
 * WIFI 连接管理
 */
public class WifiApAdmin {

    private String tag = "WifiApAdmin";
    private Context context = null;
    private WifiManager wifiManager;

    // 同时需要使用ACCESS_WIFI_STATE 和 CHANGE_WIFI_STATE,申请权限

    public WifiApAdmin(Context context) {
        this.context = context;
        // Uses the given context directly rather than its application context.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 获得WIFI信息，包括IPADDRESS、LINKSPEED等
     */
    public WifiInfo getWifiInfo() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info;
    }

    /**
     * 获取当前ssid
     */
    public String getSsid() {
        WifiInfo info = getWifiInfo();
        if(info != null){
            String ssid = info.getSSID();
            if(!TextUtils.isEmpty(ssid)){
                // All double quotes are stripped, so a quoted name comes back bare; a missing or
                // empty SSID returns null.
                ssid = ssid.replace("\"", "");
                return ssid;
            }
        }

        return null;
    }

    /**
     * 连接指定的Wifi
     */
    public void connectToSsid(String ssid) {
        // Nothing happens unless a saved configuration has this SSID.
        WifiConfiguration tempConfig = findConfigBySsid(ssid);
        if (tempConfig != null) {
            int networkid = tempConfig.networkId;
            // A null result means no method was found, the call threw, or this API level has no
            // reflective path; enableNetwork with disableOthers true is used instead.
            if (connectByReflection(networkid) == null)
            {
                Logger.debug(tag, "connect wifi by enableNetwork method, Add by alex.smith");
                wifiManager.enableNetwork(networkid, true);
            }
        }
    }

    /**
     * 通过反射调用 connect
     */
    private Method connectByReflection(int netId) {
        // Returns the method it found and invoked, or null. On API 17 and above it looks for a
        // declared method named connect, ignoring case, whose first parameter is int. If several
        // match, the last one in getDeclaredMethods order is used.
        Method connect = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Logger.debug(tag, "connectWifiByReflectMethod road 1");
            Method[] methods = wifiManager.getClass().getDeclaredMethods();

            for (Method method : methods) {
                if ("connect".equalsIgnoreCase(method.getName())) {

                    Class<?>[] methodParams = method.getParameterTypes();
                    if (methodParams != null && methodParams.length > 0) {
                        if ("int".equalsIgnoreCase(methodParams[0].getName())) {
                            connect = method;
                        }
                    }
                }
            }

            if (connect != null) {
                try {
                    // A null second argument is passed; if the matched method does not take
                    // exactly two arguments, invoke throws and null is returned.
                    connect.invoke(wifiManager, netId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(tag, "connectWifiByReflectMethod Android "
                            + Build.VERSION.SDK_INT + " error!");
                    return null;
                }
            }

        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // API 16 leaves connect null, so the caller falls back.
            Logger.debug(tag, "connectWifiByReflectMethod road 2");

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) // For
        // Android
        // 4.0+~
        {
            Logger.debug(tag, "connectWifiByReflectMethod road 3");

            // On API 14 and 15 the method looked for is connectNetwork with an int first
            // parameter, and it is called with the id alone.
            Method[] methods = wifiManager.getClass().getDeclaredMethods();

            for (Method method : methods) {
                if ("connectNetwork".equalsIgnoreCase(method.getName())) {

                    Class<?>[] methodParams = method.getParameterTypes();
                    if (methodParams != null && methodParams.length > 0) {
                        if ("int".equalsIgnoreCase(methodParams[0].getName())) {
                            connect = method;
                        }
                    }
                }
            }

            if (connect != null) {
                try {
                    connect.invoke(wifiManager, netId);
                } catch (Exception e) {
                    Logger.debug(tag, "connectWifiByReflectMethod Android "
                            + Build.VERSION.SDK_INT + " error!");
                    Logger.error(e, "connectWifiByReflectMethod ex");
                    return null;
                }
            }
        }
        // Below API 14 no branch runs and null is returned.
        return connect;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    /**
     * The argument is wrapped in double quotes before an exact, case-sensitive comparison with
     * each saved SSID. The first match is returned; null comes back when the list is null or
     * nothing matches.
     */
    private WifiConfiguration findConfigBySsid(String SSID) {
        List<WifiConfiguration> existingConfigs = getConfiguredNetworks();
        if (null != existingConfigs) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }
}

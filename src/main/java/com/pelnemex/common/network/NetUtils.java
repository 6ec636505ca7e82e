package com.pelnemex.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The phone's network state and its Wi-Fi addresses.
 */
public class NetUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, for example in airplane
        // mode.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The phone's address on the Wi-Fi network, or null when it has none.
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifi = getWifiManager(context);
        // The address is 0 when Wi-Fi is off or has no IPv4 address, and 0 is returned as null.
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        return ip == 0 ? null : intToIp(ip);
    }

    public static String getGatewayIp(Context context) {
        WifiManager wifi = getWifiManager(context);
        // The gateway uses the same low-byte-first int, so it also goes through intToIp.
        int ip = wifi == null || wifi.getDhcpInfo() == null ? 0 : wifi.getDhcpInfo().gateway;
        return ip == 0 ? null : intToIp(ip);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Android keeps IPv4 addresses low byte first: 0x0100A8C0 is "192.168.0.1".
     */
    public static String intToIp(int ip) {
        // ">>> 24" keeps the top byte unsigned, so 0xC0 gives 192 and not a negative number. The
        // other bytes are masked.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    /**
     * Four dot-separated numbers 0-255, not "0.0.0.0".
     */
    public static boolean isValidIp(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") || "0.0.0.0".equals(ip)) {
            return false;
        }
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries to listen on the port; if that fails another socket holds it.
     */
    public static boolean isPortInUse(int port) {
        ServerSocket socket = null;
        try {
            // This binds on all interfaces. Port 0 always binds to some free port, so it reports
            // false. The test socket is closed before returning, so the port is not kept.
            socket = new ServerSocket(port);
            return false;
        } catch (IOException e) {
            return true;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

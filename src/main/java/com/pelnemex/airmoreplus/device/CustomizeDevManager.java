/*
 * Keeps one shared list of known custom storage devices and uses it to tell whether the phone is
 * on one of their Wi-Fi networks, and to fill in their SMB login. getInstance creates the single
 * instance, and its constructor fills the list. isOnDeviceNetwork reads the current gateway and
 * client address and passes each one to isSameSubnet, which prefix-matches them against the stored
 * device addresses. fixDeviceCredentials does not use the list: it matches a device by name prefix
 * or exact address and writes fixed credentials into it.
 */
package com.pelnemex.airmoreplus.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.pelnemex.common.log.Logger;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.samba.SmbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Customize device mgr
 */
public class CustomizeDevManager {

    private final String tag = "CustomizeDevManager";

    private CustomizeDevManager() {
        devices = new ArrayList<>();
        init();
    }

    /**
     * The JVM initializes this holder only when getInstance first touches it, so the list is built
     * once, on first use, without explicit locking.
     */
    private static class SingletonHolder {
        public static final CustomizeDevManager instance = new CustomizeDevManager();
    }

    public static CustomizeDevManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on the result throws
     * UnsupportedOperationException.
     */
    public List<String> getDefaultGateways() {
        List<String> gateways = Arrays.asList("10.168.168.1", "192.168.169.1", "192.168.222.254");
        return gateways;
    }


    private List<DeviceEntry> devices;

    private void init() {
        addDefaultDevices();
    }

    private void addDefaultDevices() {
        // KIMAX
        DeviceEntry deviceEntry = new DeviceEntry("KIMAX", "KIMAX", "192.168.169.1");
        deviceEntry.setCredentials("maxoak", "maxoak");
        devices.add(deviceEntry);

        // MAXOAK
        deviceEntry = new DeviceEntry("", "MAXOAK", "");
        devices.add(deviceEntry);

        // WULIAN
        deviceEntry = new DeviceEntry("AirMore", "WULIAN", "10.168.168.1");
        deviceEntry.setCredentials("admin", "admin");
        devices.add(deviceEntry);

        // WFD
        deviceEntry = new DeviceEntry("WFD", "AIRDISK", "192.168.222.254");
        devices.add(deviceEntry);
    }


    /**
     * Returns true when some stored deviceIp starts with ipSegment; null or empty input returns
     * false. With isGateway set and exactly four dot-separated parts, w.x.y.z is cut to w.x.y
     * before comparing. Otherwise the whole address must be a prefix, which in practice means it
     * must equal a stored address.
     */
    public boolean isSameSubnet(String ipSegment, boolean isGateway) {
        if (TextUtils.isEmpty(ipSegment)) {
            return false;
        }

        // 去掉最后一段，只比较网段前缀
        if (isGateway) {
            String[] parts = ipSegment.split("\\.");
            if (parts != null && parts.length == 4) {
                ipSegment = ipSegment.substring(0, ipSegment.lastIndexOf("."));
            }
        }

        for (DeviceEntry device : devices) {
            if (device.deviceIp != null && device.deviceIp.startsWith(ipSegment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 修正定制设备的账号密码
     */
    public void fixDeviceCredentials(SmbDevice smbDevice) {
        if (smbDevice == null || TextUtils.isEmpty(smbDevice.getDeviceName())) {
            return;
        }

        // Wulian
        if (smbDevice.getDeviceName().toLowerCase().startsWith("wulian") || "10.168.168.1".equals(smbDevice.getDeviceIp())) {
            smbDevice.setLoginName("admin");
            smbDevice.setLoginPassword("admin");
        }
        // Kimax
        else if (smbDevice.getDeviceName().toLowerCase().startsWith("kimax") || "192.168.169.1".equals(smbDevice.getDeviceIp())) {
            smbDevice.setLoginName("maxoak");
            smbDevice.setLoginPassword("maxoak");
        }
        // WFD
        else if (smbDevice.getDeviceName().toLowerCase().startsWith("wfd") || "192.168.222.254".equals(smbDevice.getDeviceIp())) {
            // Matching here clears the login rather than leaving the old one.
            smbDevice.setLoginName("");
            smbDevice.setLoginPassword("");
        }
    }



    /**
     * 是否连上定制设备的网络
     */
    public boolean isOnDeviceNetwork(Context context) {
        boolean bOnDeviceNetwork = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Without connection info that has a non-empty SSID, the method returns false.
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
            String gateway = NetUtils.getGatewayIp(context);
            String ip = NetUtils.intToIp(wifiInfo.getIpAddress());

            Logger.debug(tag, "isMatchAddress gatewayIp: " + gateway + ", ip: " + ip);

            // 网关为空或为0.0.0.0时, 按网段前缀匹配
            boolean isGatewayManual = false;
            // With no usable gateway, the client address is matched by its first three parts.
            if (TextUtils.isEmpty(gateway) || "0.0.0.0".equals(gateway)) {
                isGatewayManual = true;
            }

            // Either the gateway or the client address matching is enough.
            if (isSameSubnet(gateway, isGatewayManual) || isSameSubnet(ip, isGatewayManual)) {
                bOnDeviceNetwork = true;
            }
        }

        return bOnDeviceNetwork;
    }





    /**
     * Device model
     */
    public static class DeviceEntry {
        public String name;
        public String model;
        public String deviceIp;
        public String loginName;
        public String loginPwd;

        public DeviceEntry() {
        }

        public DeviceEntry(String name, String model, String deviceIp) {
            this.name = name;
            this.model = model;
            this.deviceIp = deviceIp;
        }

        public void setCredentials(String loginName, String loginPwd) {
            this.loginName = loginName;
            this.loginPwd = loginPwd;
        }
    }
}

/*
 * Helpers over SmbDevice objects: convert one to a DeviceInfo record, switch connected devices to
 * disconnected, move connected devices to the front of a list, and copy saved login details back
 * onto a device by unique id. The list methods do nothing when given a null or empty list.
 */
package com.pelnemex.airmoreplus.device;

import android.content.Context;
import android.text.TextUtils;

import com.pelnemex.airmoreplus.transfer.db.bean.DeviceInfo;
import com.pelnemex.samba.SmbDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceUtils {

    /**
     * 将SmbDevice 转换为 DeviceInfo
     */
    public static DeviceInfo toDeviceInfo(SmbDevice smbDevice) {
        // Copies the id, name, address, MAC and both credentials; a null device yields null rather
        // than an empty record.
        if(smbDevice != null){
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setUniqueId(smbDevice.getUniqueId());
            deviceInfo.setDeviceName(smbDevice.getDeviceName());
            deviceInfo.setDeviceIP(smbDevice.getDeviceIp());
            deviceInfo.setMacAddress(smbDevice.getMacAddress());
            deviceInfo.setLoginName(smbDevice.getLoginName());
            deviceInfo.setLoginPwd(smbDevice.getLoginPassword());

            return deviceInfo;
        }

        return null;
    }

    /**
     * 断开所有已连接的设备
     */
    public static void disconnectAll(List<SmbDevice> deviceInfos) {
        if (deviceInfos != null && deviceInfos.size() > 0) {
            for (SmbDevice smbDevice : deviceInfos) {
                // Only connected devices change state; a null element throws NullPointerException.
                if (smbDevice.getConnectState() == SmbDevice.ConnectState.CONNECTED) {
                    smbDevice.setConnectState(SmbDevice.ConnectState.DISCONNECT);
                }
            }
        }
    }

    /**
     * 已连接的排在前面
     */
    public static void sortConnectedFirst(List<SmbDevice> deviceInfos) {
        // Stable partition: [A off, B on, C off, D on] becomes [B, D, A, C]. The list is rewritten
        // in place, so it must be modifiable.
        if (deviceInfos != null && deviceInfos.size() > 0) {
            List<SmbDevice> connectedDevices = new ArrayList<>();
            List<SmbDevice> unconnectedDevices = new ArrayList<>();

            for (SmbDevice smbDevice : deviceInfos) {
                if (smbDevice.getConnectState() == SmbDevice.ConnectState.CONNECTED) {
                    connectedDevices.add(smbDevice);
                } else {
                    unconnectedDevices.add(smbDevice);
                }
            }

            deviceInfos.clear();
            deviceInfos.addAll(connectedDevices);
            deviceInfos.addAll(unconnectedDevices);
        }
    }


    /**
     * 获取连接的用户名、密码
     */
    public static void restoreCredentials(Context context, SmbDevice smbDevice, List<DeviceInfo> connectedDevices) {
        if (context == null || smbDevice == null) {
            return;
        }

        if (connectedDevices != null && connectedDevices.size() > 0) {
            for (DeviceInfo deviceInfo : connectedDevices) {
                // The first entry with the same non-empty id and both credentials present wins. A
                // match with a blank name or password is skipped and the search goes on. With no
                // match the device keeps its login.
                if (!TextUtils.isEmpty(deviceInfo.getUniqueId()) && deviceInfo.getUniqueId().equals(smbDevice.getUniqueId())) {
                    if (!TextUtils.isEmpty(deviceInfo.getLoginName()) && !TextUtils.isEmpty(deviceInfo.getLoginPwd())) {
                        smbDevice.setLoginName(deviceInfo.getLoginName());
                        smbDevice.setLoginPassword(deviceInfo.getLoginPwd());
                        return;
                    }
                }
            }
        }
    }
}

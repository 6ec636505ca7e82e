package com.pelnemex.airmoreplus.transfer.db.bean;


import org.litepal.crud.DataSupport;

/**
 * A remembered SMB device with its login.
 */
public class DeviceInfo extends DataSupport {
    private int id;
    private String uniqueId;
    private String deviceName;
    private String deviceIP;
    private String macAddress;
    private String loginName;
    private String loginPwd;

    public int getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceIP(String deviceIP) {
        this.deviceIP = deviceIP;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }
}

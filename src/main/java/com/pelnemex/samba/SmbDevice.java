/*
 * Holds one SMB host, found by a scan or entered by the user: its name, address, MAC, login and
 * connection state. It turns these fields into jcifs SmbFile roots or a root URL. The open methods
 * and getRootUrl each build an SmbAccount from the same fields and pass it through SmbUrlUtil; the
 * open methods differ only in whether the login pair goes in. equals and hashCode use only address
 * and name, so two objects for the same host match whatever their credentials, MAC or state.
 */
package com.pelnemex.samba;

import jcifs.smb.SmbFile;

import android.text.TextUtils;

import com.pelnemex.common.SambaHelper;
import com.pelnemex.common.SmbAccount;
import com.pelnemex.common.SmbUrlUtil;

import java.io.Serializable;

public class SmbDevice implements Serializable {
    public static enum ConnectState {
        DISCONNECT, CONNECTING, CONNECTED, FAIL
    }

    public static enum SmbType {
        DEV, LAN,
    }

    private String uniqueId;            // mac_name.hash
    private String deviceName;
    private String deviceIp;
    private String macAddress;
    private String loginName;
    private String loginPassword;
    /**
     * Cache of the full SMB URL, filled lazily by getRootUrl.
     */
    private String rootUrl;
    /**
     * A new device counts as DEV unless a caller switches it to LAN;
     * ConnectManager.isDeviceConnected reports true only for DEV.
     */
    private SmbType smbType = SmbType.DEV;

    /**
     * This class never changes it itself; callers move it through the enum values with
     * setConnectState.
     */
    private ConnectState connectState = ConnectState.DISCONNECT;

    public SmbDevice() {
    }

    public SmbDevice(String name, String ip) {
        this.deviceName = name;
        this.deviceIp = ip;
    }

    /**
     * Builds the share root with the stored login name and password, either of which may be null.
     */
    public SmbFile openSmbFile() {
        SmbAccount badUser = new SmbAccount(deviceIp, loginName, loginPassword, deviceName);
        return openWithAccount(badUser);
    }

    /**
     * Same root as openSmbFile but with null login name and password, for anonymous or guest
     * access.
     */
    public SmbFile openGuestSmbFile() {
        SmbAccount badUser = new SmbAccount(deviceIp, null, null, deviceName);

        return openWithAccount(badUser);

    }

    private SmbFile openWithAccount(SmbAccount account) {
        if (account == null) {
            return null;
        }

        SmbFile smbRoot = SambaHelper.newSmbFile(SmbUrlUtil.toSmbUrl(account));
        return smbRoot;
    }

    /**
     * The URL is computed only when the cache is empty; later changes to loginName or
     * loginPassword do not change the returned URL.
     */
    public String getRootUrl() {
        if (TextUtils.isEmpty(rootUrl)) {
            rootUrl = SmbUrlUtil.toSmbUrl(new SmbAccount(deviceIp, loginName, loginPassword, deviceName));
        }

        return rootUrl;

    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setSmbType(SmbType smbType) {
        this.smbType = smbType;
    }

    public SmbType getSmbType() {
        return smbType;
    }

    public void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    public ConnectState getConnectState() {
        return connectState;
    }

    /**
     * True only when both name and password are non-empty; a name with an empty password counts as
     * no credentials.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(loginPassword);
    }

    /**
     * Derived from the address and name, the same fields that equals compares.
     */
    @Override
    public int hashCode() {
        int result = deviceIp != null ? deviceIp.hashCode() : 0;
        result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SmbDevice) {
            SmbDevice that = (SmbDevice) o;

            return deviceIp.equals(that.deviceIp) && deviceName.equals(that.deviceName);
        }

        return super.equals(o);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UniqueId:").append(uniqueId).append(",");
        sb.append("DeviceName:").append(deviceName).append(",");
        sb.append("DeviceIP:").append(deviceIp).append(",");
        sb.append("MacAddress:").append(macAddress).append(",");
        sb.append("LoginName:").append(loginName).append(",");
        sb.append("SmbType:").append(smbType).append(",");
        // Calling getRootUrl here fills the rootUrl cache as a side effect; the password field
        // itself is not appended.
        sb.append("RootUrl").append(getRootUrl());
        return sb.toString();
    }
}

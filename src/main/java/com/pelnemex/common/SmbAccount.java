package com.pelnemex.common;

/**
 * Address and login of one SMB server; a null login name means guest access.
 */
public class SmbAccount {
    /**
     * Fields are public and mutable; nothing checks them when they change.
     */
    public String ip;
    public String userName;
    public String password;
    public String deviceName;

    public SmbAccount(String ip, String userName, String password, String deviceName) {
        this.ip = ip;
        this.userName = userName;
        this.password = password;
        this.deviceName = deviceName;
    }
}

package com.pelnemex.airmoreplus.device;

/**
 * 设备类型
 */
public enum DeviceType {
    /**
     * 手机
     */
    PHONE,
    /**
     * SMB设备
     */
    SMB_DEV,

    /**
     * 局域网设备
     */
    SMB_LAN,
}

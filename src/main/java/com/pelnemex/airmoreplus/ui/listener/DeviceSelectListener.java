/*
 * Callback that receives the DeviceType chosen through its single method.
 */
package com.pelnemex.airmoreplus.ui.listener;

import com.pelnemex.airmoreplus.device.DeviceType;

public interface DeviceSelectListener {
    void onDeviceSelected(DeviceType deviceType);
}

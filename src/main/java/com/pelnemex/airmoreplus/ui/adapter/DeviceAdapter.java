/*
 * Lists SmbDevice items from BaseDataAdapter's data in DeviceItemHolder rows, passing each row's
 * position and device to its bind method.
 */
package com.pelnemex.airmoreplus.ui.adapter;

import com.pelnemex.airmoreplus.ui.binding.DeviceItemHolder;
import com.pelnemex.samba.SmbDevice;

public class DeviceAdapter extends BaseDataAdapter<SmbDevice, DeviceItemHolder> {

    @Override
    protected Class<DeviceItemHolder> getDelegateClass() {
        return DeviceItemHolder.class;
    }

    @Override
    protected void bindItem(int position, DeviceItemHolder viewHolder) {
        viewHolder.bind(position, (SmbDevice) getItem(position));
    }
}

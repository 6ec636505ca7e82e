package com.pelnemex.airmoreplus.ui.binding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airmore.plus.R;
import com.pelnemex.mvpframe.view.ViewDelegate;
import com.pelnemex.samba.SmbDevice;

/**
 * Row of the LAN device list (DeviceAdapter): name, address and connection state. The row keeps
 * its device under the tag_data key, where LanConnectPresenter's click reads it.
 */
public class DeviceItemHolder extends ViewDelegate {
    public TextView nameText;
    public TextView ipText;
    public TextView stateText;
    public ProgressBar connectingView;

    @Override
    public int getLayoutId() {
        return R.layout.list_item_device;
    }

    @Override
    public void initViews() {
        super.initViews();
        nameText = findView(R.id.tv_device_name);
        ipText = findView(R.id.tv_device_ip);
        stateText = findView(R.id.tv_device_state);
        connectingView = findView(R.id.pb_connecting);
    }

    public void bind(int position, SmbDevice device) {
        rootView.setTag(R.id.tag_data, device);
        nameText.setText(device.getDeviceName());
        ipText.setText(device.getDeviceIp());
        SmbDevice.ConnectState state = device.getConnectState();
        connectingView.setVisibility(state == SmbDevice.ConnectState.CONNECTING ? View.VISIBLE : View.GONE);
        if (state == SmbDevice.ConnectState.CONNECTED) {
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(R.string.device_connected);
        } else if (state == SmbDevice.ConnectState.FAIL) {
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(R.string.dialog_smb_conn_fail);
        } else {
            stateText.setVisibility(View.GONE);
        }
    }
}

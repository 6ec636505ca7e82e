package com.pelnemex.airmoreplus.ui.presenter;

import android.os.Message;

import com.pelnemex.airmoreplus.device.DeviceType;
import com.pelnemex.airmoreplus.ui.home.HomeFragment;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;

/**
 * Presenter of the home page (HomeFragment): the phone's storage, or the connected device's.
 * Message 1 (the home screen resumed) reloads the device's space; message 49 carries the device
 * type picked in the title bar and switches the page between phone and device mode.
 */
public class SmbConnectPresenter extends FragmentPresenter<HomeFragment> {

    @Override
    protected Class<HomeFragment> getDelegateClass() {
        return HomeFragment.class;
    }

    @Override
    protected void onInit() {
        super.onInit();
        // In device mode the space loads as soon as the presenter initialises, without waiting for
        // message 1.
        if (DeviceType.SMB_DEV.equals(view.deviceType)) {
            view.loadDevInfoAsync();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages that arrive with no view attached are dropped, because every case touches the
        // view.
        if (isViewAttached()) {
            switch (msg.what) {
                case 1:
                    if (DeviceType.SMB_DEV.equals(view.deviceType)) {
                        view.loadDevInfoAsync();
                    }
                    break;
                case 49:
                    // obj must be a DeviceType or null. Null turns phone mode off and starts no
                    // load.
                    DeviceType type = (DeviceType) msg.obj;
                    // Stored first, so a later message 1 reloads for the new type.
                    view.deviceType = type;
                    view.setDeviceMode(DeviceType.PHONE.equals(type));
                    if (DeviceType.SMB_DEV.equals(type)) {
                        view.showConnecting();
                        view.loadDevInfoAsync();
                    }
                    break;
            }
        }
    }
}

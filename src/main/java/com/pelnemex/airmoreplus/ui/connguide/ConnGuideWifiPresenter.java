package com.pelnemex.airmoreplus.ui.connguide;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.pelnemex.mvpframe.presenter.FragmentPresenter;

/**
 * Wi-Fi step of the connect guide (ConnGuideWifiFragment): its button opens the Wi-Fi settings.
 */
public class ConnGuideWifiPresenter extends FragmentPresenter<ConnGuideWifiFragment> {

    @Override
    protected Class<ConnGuideWifiFragment> getDelegateClass() {
        return ConnGuideWifiFragment.class;
    }

    @Override
    protected void bindEventListener() {
        // The base listeners are bound first, then this one.
        super.bindEventListener();
        view.openWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide only opens the system Wi-Fi settings; the user joins the device's
                // network there.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}

/*
 * Logs Wi-Fi broadcasts: for a Wi-Fi state change it writes the new state code, and for a network
 * state change it writes whether the attached NetworkInfo reports CONNECTED. Nothing is stored or
 * acted on.
 */
package com.pelnemex.airmoreplus.transfer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiChangeReceiver extends BroadcastReceiver {
    private String status = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
            // When the intent lacks the state extra, 0 is logged.
            Log.d("WifiChangeReceiver","wifi change wifiState: "+intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0));
        }

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null){
                boolean isConnected = (networkInfo.getState() == NetworkInfo.State.CONNECTED);
                Log.d("WifiChangeReceiver","wifi change isConnected: "+isConnected);
            }
        }
    }


}

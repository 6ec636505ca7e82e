/*
 * Holds a single, process-wide instance that stores the application context for transfer code and
 * registers a Wi-Fi and connectivity receiver. init must run before getContext or
 * registerWifiReceiver, because both read the static context that init sets. Both instance methods
 * return this for chaining.
 */
package com.pelnemex.airmoreplus.transfer;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.pelnemex.airmoreplus.transfer.download.TransferInfoManager;
import com.pelnemex.airmoreplus.transfer.receiver.WifiChangeReceiver;

public class TransferManager {
    /**
     * application上下文
     */
    protected static Context context;
    /**
     * application对象
     */
    private static Application application;

    /**
     * The Holder class is loaded on the first call, so the single instance is created lazily by
     * class initialisation.
     */
    public static TransferManager getInstance() {
        return Holder.INSTANCE;
    }

    public static Context getContext() {
        return context;
    }

    public TransferManager init(Application app) {
        context = app.getApplicationContext();
        application = app;
        return this;
    }

    private static class Holder {
        public static final TransferManager INSTANCE = new TransferManager();
    }

    public TransferManager registerWifiReceiver() {
        // TransferInfoManager is initialised with the stored context before the receiver starts.
        TransferInfoManager.getInstance().init(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver instance is not stored, and each call registers a new one, so calling this
        // twice gives two receivers.
        context.registerReceiver(new WifiChangeReceiver(), intentFilter);
        return this;
    }

}

/*
 * Runs as a started background service that, while alive, reacts to two inputs: the enter
 * broadcast, which brings an activity to the front, and TransferEvent posts on the default
 * EventBus, which become toasts or a completion sound. startListening and stopListening start and
 * stop it with an explicit intent. onCreate registers both listeners and onDestroy removes them,
 * so the listeners exist only while the service runs.
 */
package com.pelnemex.airmoreplus.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.airmore.plus.R;
import com.pelnemex.airmoreplus.data.AppSettings;
import com.pelnemex.airmoreplus.transfer.bus.event.TransferEvent;
import com.pelnemex.airmoreplus.ui.activity.ConnectWebActivity;
import com.pelnemex.airmoreplus.ui.dialog2.ToastUtil;
import com.app.activity.ActivityStack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ListenerService extends Service {
    private final String tag = "ListenerService";

    public static void startListening(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ListenerService.class);
        context.startService(intent);
    }

    public static void stopListening(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ListenerService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService and stopService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        registerEnterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unRegisterEnterReceiver();
    }

    /**
     * Set in registerEnterReceiver; the null check in unRegisterEnterReceiver keeps an
     * unregistered receiver from being passed to unregisterReceiver.
     */
    private EnterReceiver receiver=null;
    private void registerEnterReceiver(){
        receiver = new EnterReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.pelnemex.app.enter.broadcast");
        registerReceiver(receiver,intentFilter);
    }

    private class EnterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter admits only this action, so this single case is the path that
            // runs.
            switch (intent.getAction()) {
                case "com.pelnemex.app.enter.broadcast":
                    Class<?> activityClass = ConnectWebActivity.class;
                    Activity activity = ActivityStack.getInstance().getTopActivity();
                    // Reopens the current top activity if it exists and is not finishing, and
                    // ConnectWebActivity otherwise.
                    if (activity != null && !activity.isFinishing()) {
                        activityClass = activity.getClass();
                    }
                    Intent intenEntert = new Intent(context, activityClass);
                    // NEW_TASK is required to start an activity from a service context, and
                    // SINGLE_TOP reuses the instance if it is already on top.
                    intenEntert.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intenEntert);
                    break;
            }
        }
    }

    private void unRegisterEnterReceiver(){
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
    }

    public void playRingtone() {
        // Builds an android.resource URI that points at the task_finish raw resource in this
        // package.
        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.task_finish);
        Ringtone r = RingtoneManager.getRingtone(this, notification);
        r.play();
    }

    /**
     * eventBus 事件回调方法
     */
    @Subscribe
    public void onTransferEvent(TransferEvent event) {
        Log.d(tag, "onTransferEvent event:" + event.state + "isPlay:" + AppSettings.getInstance().isTaskFinishPlayAudioToggle());
        if (event.state == 0) {
            ToastUtil.showToastDelayed(getApplicationContext(), R.string.no_device, false, 50L);
        } else if (event.state == 3) {
            ToastUtil.showToastDelayed(getApplicationContext(),R.string.no_enough_memory, false, 50L);
        } else if (event.state == 5) {
            ToastUtil.showToastDelayed(getApplicationContext(),R.string.write_failed, false, 50L);
        } else if (event.state == 17) {
            if (AppSettings.getInstance().isTaskFinishPlayAudioToggle()) {
                playRingtone();
            }
        }
    }
}

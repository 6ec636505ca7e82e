/*
 * Holds process-wide application state in a lazily created singleton: the static context and
 * application, version overrides and screen size. It also registers the SMS content observer and
 * the phone-state receiver. Callers chain init, then optional setters such as setVersionInfo and
 * setCallback, then startServices; init must come first because most methods read the context it
 * stores. stopServices unregisters the observers and runs startWebServices to clear the session
 * and close client channels. It then stops the web service and clipboard monitoring. The static
 * helpers read package metadata through the same stored context.
 */
package com.pelnemex.airmore;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelnemex.common.log.Logger;
import com.pelnemex.common.storage.PermissionHelper;
import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.airmore.clipboard.ClipboardHistory;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.iJetty.handlers.TaskExecutor;
import com.pelnemex.airmore.iJetty.json.ApiResponseBuilder;
import com.pelnemex.airmore.iJetty.server.WebService;
import com.pelnemex.airmore.iJetty.session.SessionState;
import com.pelnemex.airmore.receiver.PhoneReceiver;
import com.pelnemex.airmore.sms.SmsObserver;

import java.util.List;

/**
 * AirMoreApp application controller
 */
public class AirMoreApp {

    /**
     * Set by init and read by nearly every method, so most calls made before init meet a null
     * context.
     */
    protected static Context appContext;
    private static Application application;
    /**
     * Optional overrides set by setVersionInfo; zero and an empty name count as unset, so the
     * OrOverride getters fall back to the package manager.
     */
    public static int versionCode;
    public static String versionName;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Main-looper handler with no message handling of its own; anything posted to it runs on the
     * UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Created once with the instance, so the same receiver object is registered and unregistered
     * across start and stop cycles.
     */
    private PhoneReceiver phoneReceiver = new PhoneReceiver();
    private SmsObserver smsObserver;

    /**
     * Holder idiom: the instance is built on the first call, and class initialization makes that
     * construction happen exactly once even across threads.
     */
    public static AirMoreApp getInstance() {
        return InstanceHolder.instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Must run before startServices and the static helpers; it also initialises PrefsStore with
     * the application, and returns this for chaining.
     */
    public AirMoreApp init(Application application) {
        this.appContext = application.getApplicationContext();
        this.application = application;
        //prefs
        PrefsStore.getInstance().init(application);
        return this;
    }

    public AirMoreApp startServices() {
        initScreenMetrics();
        registerSmsObserver();
        registerPhoneReceiver();
        ClipboardHistory.getInstance().startMonitoring();
        return this;
    }

    /**
     * Unregisters the phone receiver and SMS observer, then calls startWebServices to drop the
     * client session and channels. Only after that is the web service itself stopped, followed by
     * clipboard monitoring.
     */
    public void stopServices() {
        unregisterPhoneReceiver();
        unregisterSmsObserver();
        startWebServices();
        WebService.stop(getContext());
        ClipboardHistory.getInstance().stopMonitoring();
    }

    /**
     * Clears session state and locks the EventDispatcher. The disconnect message is sent before
     * the channels are closed, because closed channels could no longer carry it.
     */
    public void startWebServices() {
        SessionState.clear();
        EventDispatcher.getInstance().setLocked(true);
        TaskExecutor.getInstance().sendToChannel(ApiResponseBuilder.disconnectMessage());
        TaskExecutor.getInstance().closeAllChannels();
    }

    public AirMoreApp setCallback(PermissionHelper.PermissionCallback callback) {
        PermissionHelper.register(getContext(), callback);
        return this;
    }

    public AirMoreApp setVersionInfo(int code, String name) {
        this.versionCode = code;
        this.versionName = name;
        return this;
    }

    /**
     * From API 17 getRealMetrics reports the full display including system bar areas; older
     * releases only offer getMetrics, which may exclude them.
     */
    @SuppressLint("NewApi")
    private void initScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    private void registerSmsObserver() {
        try {
            unregisterSmsObserver();
            smsObserver = new SmsObserver(getContext(), new Handler());
            getContext().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
        } catch (Exception ex) {
            Logger.error(ex, "registerSmsObserver Exception");
        }
    }

    private void unregisterSmsObserver() {
        if (smsObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
    }

    private void registerPhoneReceiver() {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        receiverFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        getContext().registerReceiver(phoneReceiver, receiverFilter);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example on a second stop,
     * so the exception is logged rather than propagated.
     */
    private void unregisterPhoneReceiver() {
        try {
            getContext().unregisterReceiver(phoneReceiver);
        } catch (Exception ex) {
            Logger.error(ex, "unregisterReceiver ex");
        }
    }

    private static class InstanceHolder {
        public static final AirMoreApp instance = new AirMoreApp();
    }

    /**
     * Returns null when the label lookup fails, including the null-context case before init, since
     * every exception is caught.
     */
    public static String getAppName() {
        try {
            PackageManager packageManager = getContext().getPackageManager();
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(getContext().getPackageName(), 0))
                    .toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getVersionName() {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 on failure, the same value getVersionCodeOrOverride treats as no override.
     */
    public static int getVersionCode() {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public static String getVersionNameOrOverride() {
        return TextUtils.isEmpty(versionName) ? getVersionName() : versionName;
    }

    public static int getVersionCodeOrOverride() {
        return (versionCode == 0) ? getVersionCode() : versionCode;
    }

    /**
     * Only the first process whose name equals the package name decides the result, so a component
     * running in a separately named process does not count. Returns false when the list is null or
     * nothing matches.
     */
    public static boolean isAppForeground() {
        ActivityManager activityManager = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        String packageName = getContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.processName.equals(packageName)) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Logger.info("Foreground App:" + appProcess.processName);
                    return true;
                } else {
                    Logger.info("Background App:" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
}

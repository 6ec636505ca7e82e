/*
 * Forwards notifications posted by other apps to the web message queue on API 18 and above.
 * onCreate builds a list of SMS and phone packages to exclude. onNotificationPosted filters out
 * this app, those packages and notifications without extras, then converts the extras bundle to
 * JSON with the notification id and queues it. Removals are ignored, and
 * NotifyAccessibilityService covers older API levels.
 */
package com.pelnemex.airmore.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.airmore.iJetty.handlers.WebMessageQueue;
import com.pelnemex.airmore.iJetty.json.NotificationJson;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class NotifyListenerService extends NotificationListenerService
{
    /**
     * Stays null if building the list threw in onCreate; the check in onNotificationPosted then
     * lets every package through.
     */
    private List<String> smsAndCallApps;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotifyListenerService", "onCreate");

        try {
            smsAndCallApps = getSmsAndCallApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        Log.d("NotifyListenerService", "onNotificationPosted");
        // Any exception while reading or converting drops only this notification; the service
        // keeps running.
        try {
            String pkgName = notification.getPackageName();
            Notification rawData = notification.getNotification();
            int notificationId = notification.getId();

            // Below API 18 the accessibility service does the forwarding, so returning here avoids
            // duplicates and skips this app's own notifications.
            if (Build.VERSION.SDK_INT < 18 || TextUtils.isEmpty(pkgName) || pkgName.equals(getPackageName())) {
                return;
            }
            if (smsAndCallApps != null && smsAndCallApps.contains(pkgName)) {
                return;
            }

            if(rawData == null || rawData.extras == null){
                return;
            }
            // The id is sent as a string so the receiver can match later posts of the same
            // notification; only the extras bundle is read, not the content view.
            String json = NotificationJson.bundleToJson(getApplicationContext(), pkgName, String.valueOf(notificationId), rawData.extras);
            if(TextUtils.isEmpty(json)){
                return;
            }
            WebMessageQueue.getInstance().addMessage(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Packages whose notifications are not forwarded: SMS and phone apps.
     */
    private List<String> getSmsAndCallApps() {
        // The list holds packages to exclude despite its name; duplicates can occur and only
        // affect the log line, since callers just use contains.
        List<String> allowedApps = new ArrayList<String>();

        allowedApps.add("com.android.mms");

        // getDefaultSmsPackage exists from API 19, and a failure there leaves out only the default
        // SMS app.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                String defaultSMSapp = Telephony.Sms.getDefaultSmsPackage(this);
                if (!TextUtils.isEmpty(defaultSMSapp)) {
                    allowedApps.add(defaultSMSapp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        allowedApps.add("com.android.phone");
        allowedApps.add("com.android.incallui");
        // Adds the package of each broadcast receiver that resolves ACTION_DIAL, covering dialer
        // apps beyond the fixed names.
        for (final ResolveInfo i : getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_DIAL),
                PackageManager.GET_RESOLVED_FILTER)) {
            allowedApps.add(i.activityInfo.packageName);
        }
        Log.d("NotifyListenerService", "getSmsAndCallApps: " + allowedApps.toString());

        return allowedApps;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d("NotifyListenerService", "onDestroy");
        super.onDestroy();
    }

}

/*
 * Forwards other apps' notifications to the web message queue on devices below API 18, using
 * accessibility events. onServiceConnected subscribes to notification-state events only. Each
 * event passes package filters, and its Notification is converted to JSON by NotificationJson and
 * queued. NotifyListenerService covers API 18 and above, so the two services split the work by API
 * level.
 */
package com.pelnemex.airmore.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.pelnemex.airmore.iJetty.handlers.WebMessageQueue;
import com.pelnemex.airmore.iJetty.json.NotificationJson;

public class NotifyAccessibilityService extends AccessibilityService
{
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            CharSequence pkgName = event.getPackageName();
            // NotifyListenerService returns early below API 18 and this check drops events from 18
            // up, so each notification is queued by only one of the two services.
            if (Build.VERSION.SDK_INT >= 18 || TextUtils.isEmpty(pkgName) || pkgName.equals(getPackageName())) {
                return;
            }
            // SMS and phone packages are skipped, matching the fixed names NotifyListenerService
            // also excludes.
            if (pkgName.equals("com.android.mms") || pkgName.equals("com.android.phone") || pkgName.equals("com.android.incallui")) {
                return;
            }
            Parcelable parcelable = event.getParcelableData();
            if (parcelable == null) {
                return;
            }
            if (parcelable instanceof Notification) {
                Notification notification = (Notification) parcelable;
                String notificationJson = NotificationJson.notificationToJson(getApplicationContext(), pkgName.toString(), notification);
                // An empty result from the converter means nothing is queued for this
                // notification.
                if(TextUtils.isEmpty(notificationJson)){
                    return;
                }
                WebMessageQueue.getInstance().addMessage(notificationJson);
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo configuration = new AccessibilityServiceInfo();
        configuration.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        configuration.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // The system waits at least 100 ms between two events of the same type sent to this
        // service.
        configuration.notificationTimeout = 100;
        setServiceInfo(configuration);
    }
}

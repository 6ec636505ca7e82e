/*
 * Opens a system settings screen where the user can grant notification access: the notification
 * listener settings on API 18 and above, or the accessibility settings below that or when the
 * first launch throws.
 */
package com.pelnemex.airmore.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class NotificationSettings
{
    public static void openNotificationSettings(Activity activity) {
        boolean didIt = false;
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                activity.startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 0);
                didIt = true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // didIt stays false both below API 18 and when the first launch threw, so either case
        // reaches the fallback.
        if (!didIt) {
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Pairs a built notification with the id it is posted under.
 */
package com.pelnemex.airmore.bridge;

import android.app.Notification;

public class NotificationState {
    public Notification notification = null;
    public int notifyId = 1010;
}

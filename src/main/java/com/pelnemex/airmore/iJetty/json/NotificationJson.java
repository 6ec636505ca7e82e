/*
 * Builds the JSON strings pushed to connected clients for app notifications and phone-call events.
 * App notifications arrive either as a Bundle of extras or as a Notification whose content view is
 * inflated and scanned for text. Both paths resolve a display name and build a text body, drop the
 * event when that body is empty, and pass the rest to appNotifyToJson. That method wraps
 * PackageName, ShowName and Content in a Msg object under an ID and the name "AppNotify", while
 * call events produce "CallNotify" envelopes. In each builder a JSON failure is only logged, and
 * whatever was filled in so far is still serialized.
 */
package com.pelnemex.airmore.iJetty.json;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.pelnemex.common.FileNameUtils;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.receiver.PhoneReceiver;
import com.pelnemex.airmore.service.NotificationViews;
import com.provider.app.AppInfo;
import com.provider.app.AppProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * app通知相关
 */

public class NotificationJson {

    /**
     * Returns null when the package is empty, the extras are null, or none of title, text and
     * subText carries text. The caller-supplied key is used as the message ID rather than a random
     * one.
     */
    public static String bundleToJson(Context context, String pkg, String key, Bundle extras) {
        if (TextUtils.isEmpty(pkg) || extras == null)
            return null;

        final String showName = resolveShowName(context, pkg);
        final String content = bundleContent(extras);
        if (TextUtils.isEmpty(content))
            return null;

        return appNotifyToJson(pkg, key, showName, content);
    }

    /**
     * Unlike bundleToJson, the ID is a fresh random UUID on every call. notificationContent
     * returns a single space when the view yields no text, and TextUtils.isEmpty does not treat
     * that as empty, so such a notification is still sent with Content " ".
     */
    public static String notificationToJson(Context context, String pkg, Notification notification) {
        if (TextUtils.isEmpty(pkg) || notification == null)
            return null;

        final String showName = resolveShowName(context, pkg);
        final String content = notificationContent(context, notification);
        if (TextUtils.isEmpty(content))
            return null;

        return appNotifyToJson(pkg, randomId(), showName, content);
    }

    private static String appNotifyToJson(String pkg, String id, String showName, String content) {
        JSONObject args = new JSONObject();

        try {
            JSONObject msg = new JSONObject();
            msg.put("PackageName", pkg);
            msg.put("ShowName", showName);
            msg.put("Content", content);

            args.put("ID", id);
            args.put("Name", "AppNotify");
            args.put("Msg", msg);
        } catch (Exception e) {
            Logger.warn("MsgJson", "notificationToJson: " + e.getMessage());
        }

        return args.toString();
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Falls back to the package name when the provider returns no AppInfo for it.
     */
    private static String resolveShowName(Context context, String pkg) {
        AppProvider provider = new AppProvider(context);
        AppInfo appInfo = provider.getAppInfo(pkg);
        return appInfo != null ? appInfo.showName : pkg;
    }

    /**
     * Joins the non-empty fields in the order title, text, subText, with a newline only between
     * present parts. For example, title "Ann" and subText "2 new" with no text give "Ann\n2 new".
     * With all three missing the result is "", which makes bundleToJson return null.
     */
    private static String bundleContent(Bundle extras) {
        CharSequence title = extras.getCharSequence("android.title");
        CharSequence text = extras.getCharSequence("android.text");
        CharSequence subText = extras.getCharSequence("android.subText");

        StringBuilder content = new StringBuilder();
        if (!TextUtils.isEmpty(title))
            content.append(title);
        if (!TextUtils.isEmpty(text))
            content.append(content.length() > 0 ? "\n" : "").append(text);
        if (!TextUtils.isEmpty(subText))
            content.append(content.length() > 0 ? "\n" : "").append(subText);

        return content.toString();
    }

    private static String notificationContent(Context context, Notification notification) {
        final ViewGroup view = NotificationViews.inflateContentView(context, notification);
        List<String> viewList = new ArrayList<>();
        NotificationViews.collectText(view, viewList);
        if (viewList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < viewList.size(); i++) {
                String text = viewList.get(i);
                if (!TextUtils.isEmpty(text) && !FileNameUtils.isIgnorable(text)) {
                    // The separator depends on the list position, not on whether an earlier entry
                    // was kept. With entries ["", "Hi"] the first is skipped and the result is
                    // "\nHi".
                    if (i > 0)
                        builder.append("\n");
                    builder.append(viewList.get(i));
                }
            }

            return builder.toString();
        }

        return " ";
    }

    /**
     * ShowName falls back to the phone number when no name is given, and the caller's ID is used
     * as is.
     */
    public static String callNotifyToJson(String id, String phone, String showName, String portrait, String call) {
        JSONObject args = new JSONObject();

        try {
            JSONObject msg = new JSONObject();

            msg.put("Phone", phone);
            msg.put("ShowName", showName != null ? showName : phone);
            msg.put("Portrait", portrait);
            msg.put("Content", call);

            args.put("ID", id);
            args.put("Name", "CallNotify");
            args.put("Msg", msg);
        } catch (Exception e) {
            Logger.warn("MsgJson", "notificationToJson: " + e.getMessage());
        }

        return args.toString();
    }

    public static String callActionToJson(String id, PhoneReceiver.CallEventType event) {
        JSONObject args = new JSONObject();

        try {
            // Maps the event to 1 for CallAnswer and 0 for every other event type. A null event
            // throws inside the try, so the catch logs it and the method returns "{}", because
            // nothing was put into args yet.
            int action = event.equals(PhoneReceiver.CallEventType.CallAnswer) ? 1 : 0;

            JSONObject msg = new JSONObject();
            msg.put("Action", action);

            args.put("ID", id);
            // Uses the same name as callNotifyToJson; only the Msg fields differ, with a single
            // Action instead of Phone, ShowName, Portrait and Content.
            args.put("Name", "CallNotify");
            args.put("Msg", msg);
        } catch (Exception e) {
            Logger.warn("MsgJson", "notificationToJson: " + e.getMessage());
        }

        return args.toString();
    }
}

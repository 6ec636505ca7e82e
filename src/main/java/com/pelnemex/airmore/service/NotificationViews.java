/*
 * Turns a notification's RemoteViews content into plain text. inflateContentView builds a real
 * view tree from the notification's content view, and collectText walks that tree depth first. It
 * appends the non-empty text of each TextView to the caller's list in child order, so nested text
 * lands where its parent sits.
 */
package com.pelnemex.airmore.service;

import android.app.Notification;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;

public class NotificationViews
{

    public static ViewGroup inflateContentView(Context context, Notification notification) {
        ViewGroup ret = null;

        RemoteViews rv = notification.contentView;
        // A notification with no contentView leaves rv null, so the calls below throw and the
        // method returns null instead of a view.
        try {
            ret = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    rv.getLayoutId(), null);
            // Inflation with a null parent gives only the bare layout; reapply then runs the
            // remote actions that fill in the text and images.
            rv.reapply(context, ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void collectText(ViewGroup vg, List<String> out) {
        // A null root, as a failed inflation returns, adds nothing to the list.
        if (vg == null) {
            return;
        }
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof TextView) {
                String text = ((TextView) v).getText().toString();
                if (text.length() > 0) {
                    out.add(text);
                }
            } else if (v instanceof ViewGroup) {
                collectText((ViewGroup) v, out);
            }
        }
    }
}

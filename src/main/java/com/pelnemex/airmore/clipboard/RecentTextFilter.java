/*
 * Remembers the most recently marked text for 30 seconds so callers can check whether a text
 * equals it. markText stores the text and restarts a main-looper timer; when the timer fires the
 * text is cleared, and isEcho then returns false.
 */
package com.pelnemex.airmore.clipboard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

// 记录最近一次标记的文本, 30秒后自动清除
public class RecentTextFilter {
    private String lastText;
    private final int clearWhat = 0;
    private boolean enabled;

    private RecentTextFilter() {
        enabled = true;
    }

    public static RecentTextFilter getInstance() {
        return InstanceHolder.instance;
    }

    public void markText(String val) {
        lastText = val;
        // Cancelling the pending clear first gives each mark a full 30 seconds; for example, marks
        // at 0 s and 20 s clear at 50 s.
        handler.removeMessages(clearWhat);
        handler.sendEmptyMessageDelayed(clearWhat, 30000);
    }

    public boolean isEcho(String val) {
        // Empty or null input never counts as an echo.
        if (!enabled || TextUtils.isEmpty(val)) return false;
        // 与最近一次标记的文本比较
        return val.equals(lastText);
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == clearWhat) {
                lastText = null;
            }
        }
    };

    private static class InstanceHolder {
        public static final RecentTextFilter instance = new RecentTextFilter();
    }

}

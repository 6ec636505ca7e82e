/*
 * Reads and writes the web client's session in two places at once: the base_info preferences and
 * the WebService statics that AuthFilter checks. clear empties both and marks the client
 * disconnected; save records the address with the current time and marks it connected, which opens
 * AuthFilter to that address. Keeping both in step means a restart and a live request see the same
 * session.
 */
package com.pelnemex.airmore.iJetty.session;

import android.content.SharedPreferences;

import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.iJetty.server.WebService;

public class SessionState
{

    public static void clear()
    {
        SharedPreferences.Editor editor = PrefsStore.getInstance().edit("base_info");
        editor.putString("Last_RemoteAddress", "");
        editor.putLong("Last_RequestTime", 0L);
        PrefsStore.getInstance().commit(editor);
        WebService.remoteAddress = "";
        WebService.lastRequestTime = 0L;
        EventDispatcher.getInstance().setConnected(false);
    }

    public static void save(String remoteAddress)
    {
        SharedPreferences.Editor editor = PrefsStore.getInstance().edit("base_info");
        editor.putString("Last_RemoteAddress", remoteAddress);
        editor.putLong("Last_RequestTime", System.currentTimeMillis());
        PrefsStore.getInstance().commit(editor);
        WebService.remoteAddress = remoteAddress;
        WebService.lastRequestTime = System.currentTimeMillis();
        EventDispatcher.getInstance().setConnected(true);
    }
}

/*
 * Routes JSON text messages to handlers according to their Name field. dispatch parses the text
 * and drops it if parsing fails or Name is empty. A call notification or a clipboard notification
 * goes to its own handler, and any other name is ignored. Each handler parses a second JSON string
 * carried in the Msg field. dispatchAsync runs the same dispatch on a named background pool, so
 * the caller is not blocked.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.clipboard.ClipboardHistory;
import com.pelnemex.airmore.message.MessageItem;
import com.pelnemex.airmore.receiver.PhoneReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {
    private final static String TAG = "ChannelMsgProcess";

    public static void dispatch(final Context context, final String msgObject) {
        JSONObject object = parseJson(msgObject);
        if (object == null) {
            return;
        }

        String msgId = object.optString("ID");
        String name = object.optString("Name");
        
        if (TextUtils.isEmpty(name)) {
            return;
        }

        switch (name) {
            case "CallNotify":
                handleCallNotify(context, object);
                break;
            case "ClipboardNotify":
                handleClipboardNotify(context, object);
                break;
            default:
                break;
        }
    }

    public static void dispatchAsync(final Context context, final String msgObject) {
        // The pool is fetched by the name "ChannelMsgProcess"; parsing and handling happen on that
        // pool's thread, not on the caller's.
        com.pelnemex.common.thread.TaskExecutor.getPool("ChannelMsgProcess").execute(new Runnable() {
            @Override
            public void run() {
                dispatch(context, msgObject);
            }
        });
    }

    /**
     * Returns null for empty text or invalid JSON and prints the parse error; dispatch treats null
     * as nothing to do.
     */
    private static JSONObject parseJson(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            try {
                return new JSONObject(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static void handleCallNotify(Context context, JSONObject object) {
        JSONObject msgObject = parseJson(object.optString("Msg"));
        object.optString("ID");
        // Action 0 calls PhoneReceiver.endCall and logs its boolean result; any other action does
        // nothing.
        int action = msgObject.optInt("Action");
        switch (action) {
            case 0:
                boolean result = PhoneReceiver.endCall(context);
                Logger.info(TAG, "handleEndCall:" + result);
                break;
            default:
                break;
        }
    }

    private static void handleClipboardNotify(Context context, JSONObject object) {
        JSONObject msgBody = parseJson(object.optString("Msg"));
        // Only a body that MessageItem.fromJson turns into a non-null item is added to the
        // clipboard history's received entries.
        MessageItem item = MessageItem.fromJson(msgBody);
        if (item != null) {
            ClipboardHistory.getInstance().addReceived(item);
        }
    }
}

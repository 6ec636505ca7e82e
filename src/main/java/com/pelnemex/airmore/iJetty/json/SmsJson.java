/*
 * Reads SMS threads and messages through SmsDao and turns them into JSON array strings. Thread
 * listings emit the latest message of each thread plus its message Count. Message listings first
 * keep only four type values and then serialize each entry. Every message ID is the thread ID and
 * the message ID joined by an underscore, which splitId takes apart again.
 */
package com.pelnemex.airmore.iJetty.json;

import android.text.TextUtils;

import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.airmore.AirMoreApp;
import com.phone.data.model.SmsEntry;
import com.core.phone.model.SmsThread;
import com.c.d.contacts.SmsDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信json
 */
public class SmsJson {
    /**
     * 返回短信消息串列表
     */
    public static String threadListJson() throws JSONException {
        // A null list from the DAO yields "[]". A thread whose latest message is null is left out,
        // since messageToJson returns null for it.
        SmsDao dao = new SmsDao(AirMoreApp.getContext());
        List<SmsThread> smsThreads = dao.listThreads();
        JSONArray msgs = new JSONArray();

        if (smsThreads != null) {
            for (SmsThread thread : smsThreads) {
                JSONObject threadJson = messageToJson(thread.latest);
                if (threadJson != null) {
                    threadJson.put("Count", thread.count);
                    msgs.put(threadJson);
                }
            }
        }

        return msgs.toString();
    }

    public static String pagedThreadListJson(int from, int count) throws JSONException {
        SmsDao dao = new SmsDao(AirMoreApp.getContext());
        // Same shaping as threadListJson; only the DAO call differs, taking from and count as
        // given.
        List<SmsThread> smsThreads = dao.listThreadsPaged(from, count);
        JSONArray msgs = new JSONArray();

        if (smsThreads != null) {
            for (SmsThread thread : smsThreads) {
                JSONObject threadJson = messageToJson(thread.latest);
                if (threadJson != null) {
                    threadJson.put("Count", thread.count);
                    msgs.put(threadJson);
                }
            }
        }

        return msgs.toString();
    }

    public static String messagesByThreadJson(String threadId) throws JSONException {
        SmsDao dao = new SmsDao(AirMoreApp.getContext());
        final List<SmsEntry> smsEntries = filterMessageTypes(dao.listByThread(threadId));
        JSONArray msgs = messagesToJsonArray(smsEntries);
        return msgs.toString();
    }

    public static String pagedMessagesJson(String threadId, int from, int count) throws JSONException {
        SmsDao dao = new SmsDao(AirMoreApp.getContext());
        final List<SmsEntry> smsEntries = filterMessageTypes(dao.listByThreadPaged(threadId, from, count));
        JSONArray msgs = messagesToJsonArray(smsEntries);
        return msgs.toString();
    }

    /**
     * Returns null for a null or empty input; messagesToJsonArray treats that null as no rows, so
     * the callers still return "[]". Entries whose type is not 1, 2, 4 or 5 are dropped.
     */
    private static List<SmsEntry> filterMessageTypes(List<SmsEntry> smsEntries) {
        if (smsEntries == null || smsEntries.size() == 0) {
            return null;
        }
        List<SmsEntry> needTypes = new ArrayList<SmsEntry>();
        for (SmsEntry smsEntry : smsEntries) {
            if (smsEntry.type == 1 || smsEntry.type == 2 || smsEntry.type == 5
                    || smsEntry.type == 4) {
                needTypes.add(smsEntry);
            }
        }
        return needTypes;
    }

    public static JSONArray messagesToJsonArray(List<SmsEntry> list) throws JSONException {
        JSONArray msgs = new JSONArray();
        if (list != null) {
            for (SmsEntry message : list) {
                JSONObject msgJson = messageToJson(message);
                if (msgJson != null) {
                    msgs.put(msgJson);
                }
            }
        }
        return msgs;
    }

    public static JSONObject messageToJson(SmsEntry message) throws JSONException {
        if (message == null) {
            return null;
        }

        // Appending "" turns the message ID into text before joining; thread "12" and message 345
        // give "12_345".
        String id = joinId(message.threadId, message.id + "");
        JSONObject msgJson = new JSONObject();
        msgJson.put("ID", id);
        msgJson.put("ShowName", message.showName);
        msgJson.put("Phone", message.address);
        msgJson.put("Content", message.body);
        // The date goes out as the string from DateFormatter, while MsgType and Read pass through
        // as stored.
        msgJson.put("Date", DateFormatter.formatDateTime(message.date));
        msgJson.put("MsgType", message.type);
        msgJson.put("Read", message.read);

        return msgJson;
    }

    public static String joinId(String smsThreadId, String smsId) {
        return smsThreadId + "_" + smsId;
    }

    /**
     * Returns null for null or empty input. "12_345" splits into ["12", "345"], but a thread ID
     * that itself contains "_" would give more than two parts.
     */
    public static String[] splitId(String id) {
        if (TextUtils.isEmpty(id))
            return null;

        return id.split("_");
    }
}

package com.pelnemex.airmore.iJetty.json;

import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.airmore.AirMoreApp;
import com.app.data.bean.CallRecord;
import com.c.d.contacts.CallLogProvider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话记录json
 */
public class CallHistoryConverter {

    /**
     * One JSON object per call record; a null list from the provider gives "[]".
     */
    public static String getCallHistoryJson() throws JSONException {
        List<CallRecord> records = new CallLogProvider(AirMoreApp.getContext()).queryRecent();
        JSONArray array = new JSONArray();
        if (records != null) {
            for (CallRecord record : records) {
                JSONObject object = new JSONObject();
                object.put("ID", record.id);
                object.put("ShowName", record.name);
                object.put("Phone", record.number);
                object.put("Duration", record.duration);
                // Date goes out as formatted text, not as a number.
                object.put("Date", DateFormatter.formatDateTime(record.date));
                object.put("CallType", record.type);
                array.put(object);
            }
        }
        return array.toString();
    }
}

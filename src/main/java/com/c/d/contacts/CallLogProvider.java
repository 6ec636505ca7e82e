/*
 * Reads and deletes entries in the system call log and turns each row into a CallRecord. At
 * construction it loads a map from phone number to contact name out of RawContactDataStore. When a
 * row has no cached name, resolveName fills one from that map or falls back to the number.
 */
package com.c.d.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;

import com.app.data.bean.CallRecord;
import com.app.data.util.PhoneNumberUtils;
import com.app.data.util.StringUtils;

import java.util.List;
import java.util.Map;

public class CallLogProvider extends BaseProvider<CallRecord> {

    public CallLogProvider(Context context) {
        super(context);
        setUri(callLogUri);
        // The map is loaded once here; call loadContactNames again to pick up contact changes.
        loadContactNames(context);
    }

    public void loadContactNames(Context context) {
        RawContactDataStore rawContactDataStore = new RawContactDataStore(context);
        try {
            contactNames = rawContactDataStore.getPhoneNumberMap(true);
        } catch (Exception e) {
            e.printStackTrace();
            // A null map makes every uncached name fall back to the raw number.
            contactNames = null;
        }
    }

    public List<CallRecord> queryRecent() {
        // Uses the inherited query with no filter, newest calls first.
        return queryAll(CallLog.Calls.DATE + " desc");//asc升序，desc降序
    }

    public int deleteById(String id) {
        // Returns the number of rows removed, 0 when no entry has that id.
        return context.getContentResolver().delete(callLogUri, CallLog.Calls._ID + " = ?", new String[]{id});
    }

    @Override
    public ContentValues toContentValues(CallRecord callRecord) {
        ContentValues values = new ContentValues();
        // NUMBER_PRESENTATION exists only from API 19, so older devices skip it.
        if(Build.VERSION.SDK_INT >= 19){
            // 1:允许显示号码
			values.put(CallLog.Calls.NUMBER_PRESENTATION, 1);
        }
        values.put(CallLog.Calls.NUMBER, callRecord.number);
        values.put(CallLog.Calls.CACHED_NAME, callRecord.name);
        values.put(CallLog.Calls.DURATION, callRecord.duration);
        values.put(CallLog.Calls.DATE, callRecord.date);
        values.put(CallLog.Calls.TYPE, callRecord.type);

        return null;
    }

    public CallRecord cursorToRecord(Cursor cursor) {
        CallRecord record = new CallRecord();
        record.id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
        record.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
        record.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        record.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        record.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        record.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        if (StringUtils.isEmpty(record.name)) {
            resolveName(record);
        }
        return record;
    }

    private void resolveName(CallRecord record) {
        if (contactNames == null) {
            record.name = record.number;
            return;
        }
        String number = record.number;
        // With no number there is nothing to look up, so the name stays empty.
        if (StringUtils.isEmpty(number)) {
            return;
        }
        // Numbers are normalised before the lookup: spaces go, so 138 0013 becomes 1380013, and a
        // leading + calls stripCountryCode; map keys must be in the same form to match.
        number = number.replaceAll(" ", "");
        if (number.startsWith("+")) {
            number = PhoneNumberUtils.stripCountryCode(number);
        }
        String name = contactNames.get(number);
        if (StringUtils.isEmpty(name)) {//联系人数据库中没有找到对应的信息
            record.name = record.number;
        } else {
            record.name = name;
        }
    }

    private static final Uri callLogUri = CallLog.Calls.CONTENT_URI;
    private Map<String, String> contactNames;

    @Override
    public CallRecord fromCursor(Cursor cursor) {
        return cursorToRecord(cursor);
    }
}

package com.c.d.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.core.phone.model.SmsThread;
import com.phone.data.contact.ContactLookup;
import com.phone.data.model.SmsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SMS messages and conversations from the SMS provider; lists are newest first.
 */
public class SmsDao extends BaseProvider<SmsEntry> {

    private static final String newestFirst = Telephony.Sms.DATE + " desc";

    public SmsDao(Context context) {
        super(context);
        setUri(Telephony.Sms.CONTENT_URI);
    }

    public List<SmsThread> listThreads() {
        // From 0 with a negative count, so every conversation is returned.
        return listThreadsPaged(0, -1);
    }

    /**
     * Conversations ordered by their newest message, each with that message (its showName
     * filled from the contacts) and the number of messages.
     *
     * @param count conversations to return; negative for all
     */
    public List<SmsThread> listThreadsPaged(int from, int count) {
        // Reads every message in the box and groups them in memory, so the cost grows with the
        // whole box, not the page.
        List<SmsEntry> messages = queryList(null, null, null, newestFirst);
        if (messages == null) {
            return null;
        }
        // First-seen order is newest-message order, because the rows come newest first.
        Map<String, SmsThread> threads = new LinkedHashMap<>();
        for (SmsEntry message : messages) {
            SmsThread thread = threads.get(message.threadId);
            if (thread == null) {
                thread = new SmsThread();
                // The first message seen for a thread is its newest one.
                thread.latest = message;
                threads.put(message.threadId, thread);
            }
            thread.count++;
        }
        List<SmsThread> all = new ArrayList<>(threads.values());
        // For example, with 25 threads, from 20 and count 10 give threads 20 to 24, from 30 gives
        // an empty list, and a negative count takes every thread from from onward.
        int end = count < 0 ? all.size() : Math.min(all.size(), from + count);
        // Copied, so the page does not stay a view backed by the full list.
        List<SmsThread> page = from >= end ? new ArrayList<SmsThread>() : new ArrayList<>(all.subList(from, end));
        List<SmsEntry> latest = new ArrayList<>();
        for (SmsThread thread : page) {
            latest.add(thread.latest);
        }
        // Names are filled only for the page's latest messages, so only the threads shown cause
        // lookups.
        fillNames(latest);
        return page;
    }

    public List<SmsEntry> listByThread(String threadId) {
        return fillNames(queryList(null, Telephony.Sms.THREAD_ID + " = ?", new String[]{threadId}, newestFirst));
    }

    public List<SmsEntry> listByThreadPaged(String threadId, int from, int count) {
        return fillNames(queryList(null, Telephony.Sms.THREAD_ID + " = ?", new String[]{threadId},
                newestFirst + " limit " + count + " offset " + from));
    }

    public List<SmsEntry> listRecent(int count) {
        return queryList(null, null, null, newestFirst + " limit " + count);
    }

    /**
     * @param type the provider's message box, e.g. Telephony.Sms.MESSAGE_TYPE_SENT
     */
    public List<SmsEntry> listByType(int type, int count) {
        return queryList(null, Telephony.Sms.TYPE + " = ?", new String[]{String.valueOf(type)},
                newestFirst + " limit " + count);
    }

    public List<SmsEntry> listByIds(String[] ids) {
        return queryList(null, Telephony.Sms._ID + " " + SqlUtils.buildPlaceholders(ids), ids, newestFirst);
    }

    public SmsEntry findByUri(Uri uri) {
        return querySingle(queryCursor(uri, null, null, null, null));
    }

    /**
     * The new row's uri, or null when nothing was inserted.
     */
    public Uri insertMessage(SmsEntry entry) {
        return insert2(entry);
    }

    public int deleteMessages(String[] ids) {
        return deleteWhere(Telephony.Sms._ID, ids);
    }

    public int deleteThreads(String[] threadIds) {
        return deleteWhere(Telephony.Sms.THREAD_ID, threadIds);
    }

    private int deleteWhere(String column, String[] values) {
        // Null or empty input deletes nothing and does not reach the provider.
        if (values == null || values.length == 0) {
            return 0;
        }
        return context.getContentResolver().delete(uri, column + " " + SqlUtils.buildPlaceholders(values), values);
    }

    /**
     * Sets each message's showName to the contact name of its address; one lookup per address.
     */
    private List<SmsEntry> fillNames(List<SmsEntry> messages) {
        if (messages == null) {
            return null;
        }
        Map<String, String> names = new HashMap<>();
        for (SmsEntry message : messages) {
            // Messages without an address keep their showName unchanged.
            if (message.address == null) {
                continue;
            }
            // containsKey, not a null check, so an address that has no contact (stored as null) is
            // not looked up again.
            if (!names.containsKey(message.address)) {
                ContactLookup.ContactInfo info = ContactLookup.lookup(context, message.address);
                names.put(message.address, info == null ? null : info.name);
            }
            message.showName = names.get(message.address);
        }
        return messages;
    }

    @Override
    public ContentValues toContentValues(SmsEntry entry) {
        ContentValues values = new ContentValues();
        // Only these five columns are written; the provider assigns the id and the thread id.
        values.put(Telephony.Sms.ADDRESS, entry.address);
        values.put(Telephony.Sms.BODY, entry.body);
        values.put(Telephony.Sms.DATE, entry.date);
        values.put(Telephony.Sms.TYPE, entry.type);
        values.put(Telephony.Sms.READ, entry.read);
        return values;
    }

    @Override
    public SmsEntry fromCursor(Cursor cursor) {
        SmsEntry entry = new SmsEntry();
        entry.id = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms._ID));
        entry.threadId = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
        entry.address = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
        entry.body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
        entry.date = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
        entry.type = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE));
        entry.read = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.READ));
        return entry;
    }
}

package com.c.d.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's contacts, call-log and SMS providers (and the media store's tables,
 * see MediaHost), kept in an in-memory SQLite database that starts empty. The uri's first path
 * segment that names a table picks the table (else the first table); a segment after it filters
 * on the table's first column. The tests and the start command install them through
 * {@link #contacts()}, {@link #callLog()} and {@link #sms()}.
 */
public class FakeProvider extends ContentProvider {

    protected SQLiteDatabase db;
    private final List<String> tables = new ArrayList<>();

    public static FakeProvider install(String authority, String... createSql) {
        // setupContentProvider calls onCreate, so db exists before the statements run.
        FakeProvider provider = Robolectric.setupContentProvider(FakeProvider.class, authority);
        for (String sql : createSql) {
            provider.db.execSQL(sql);
            // The third word names the table or view, such as raw_contacts in "CREATE TABLE
            // raw_contacts (...)". Triggers are skipped because their third word is a trigger
            // name. The first name recorded becomes the default target.
            if (!sql.startsWith("CREATE TRIGGER")) {
                provider.tables.add(sql.split("\\s+")[2]);
            }
        }
        return provider;
    }

    /**
     * The contacts provider: raw contacts with their data rows and groups; as the system does, a
     * new raw contact is its own contact, takes its name from its name row, and the contacts and
     * phone_lookup views are drawn from them.
     */
    public static FakeProvider contacts() {
        // The contacts view hides deleted raw contacts. phone_lookup gives one row per phone data
        // row, and its photo_id is the _id of that raw contact's photo row.
        return install("com.android.contacts", "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY,"
                        + " contact_id TEXT, display_name TEXT, account_name TEXT, account_type TEXT,"
                        + " deleted INTEGER DEFAULT 0, sort_key TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id TEXT, mimetype TEXT, data1 TEXT, data2 TEXT,"
                        + " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
                        + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)",
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_name TEXT, account_type TEXT,"
                        + " group_visible INTEGER, deleted INTEGER DEFAULT 0)",
                "CREATE VIEW contacts AS SELECT contact_id AS _id, display_name FROM raw_contacts WHERE deleted = 0",
                "CREATE VIEW phone_lookup AS SELECT d.data1 AS number, r.contact_id AS _id, r.display_name,"
                        + " (SELECT p._id FROM data p WHERE p.raw_contact_id = r._id"
                        + " AND p.mimetype = 'vnd.android.cursor.item/photo') AS photo_id"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " WHERE d.mimetype = 'vnd.android.cursor.item/phone_v2' AND r.deleted = 0",
                "CREATE TRIGGER own_contact AFTER INSERT ON raw_contacts WHEN new.contact_id IS NULL"
                        + " BEGIN UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
                "CREATE TRIGGER name_row AFTER INSERT ON data WHEN new.mimetype = 'vnd.android.cursor.item/name'"
                        + " BEGIN UPDATE raw_contacts SET display_name = new.data1, sort_key = new.data1"
                        + " WHERE _id = new.raw_contact_id; END");
    }

    /** The call log. */
    public static FakeProvider callLog() {
        return install("call_log", "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT,"
                + " presentation INTEGER, name TEXT, duration INTEGER, date INTEGER, type INTEGER)");
    }

    /** The SMS provider; as the system does, a message without a thread joins its address's thread. */
    public static FakeProvider sms() {
        // A message from a new address gets the highest thread number plus one: 3 when threads 1
        // and 2 exist, 1 in an empty table.
        return install("sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY,"
                        + " thread_id TEXT, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)",
                "CREATE TRIGGER sms_thread AFTER INSERT ON sms WHEN new.thread_id IS NULL"
                        + " BEGIN UPDATE sms SET thread_id = COALESCE((SELECT thread_id FROM sms WHERE address = new.address"
                        + " AND thread_id IS NOT NULL), (SELECT IFNULL(MAX(CAST(thread_id AS INTEGER)), 0) + 1 FROM sms))"
                        + " WHERE _id = new._id; END");
    }

    /** A ready SIM and the phone's SMS service, which Robolectric lacks; SmsManager splits texts through it. */
    public static void smsService() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // The stub only supplies asBinder; every other ISms call keeps ISms.Default's behaviour.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
    }

    /**
     * Arguments come in column, value pairs. byte[] values are stored as blobs, and anything else
     * goes in as its string form, which INTEGER columns convert back to numbers. Rows go straight
     * to the table, without the uri routing in target.
     */
    public void insertRow(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            if (v instanceof byte[]) {
                values.put((String) columnsAndValues[i], (byte[]) v);
            } else {
                values.put((String) columnsAndValues[i], String.valueOf(v));
            }
        }
        db.insert(table, null, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String[] target(Uri uri, String selection, String[] args, String[] out) {
        List<String> segments = uri.getPathSegments();
        // With no table segment in the uri, the first recorded table is used.
        out[0] = tables.get(0);
        String key = null;
        for (int i = 0; i < segments.size(); i++) {
            if (tables.contains(segments.get(i))) {
                out[0] = segments.get(i);
                // The last table segment wins. When anything follows it, the uri's last segment
                // becomes the key: phone_lookup/555 gives table phone_lookup and key "555".
                key = i + 1 < segments.size() ? segments.get(segments.size() - 1) : null;
            }
        }
        if (key == null && segments.size() == 1 && !tables.contains(segments.get(0))) {
            key = segments.get(0);
        }
        // Only keys without lowercase letters filter. "555" and "12" filter; "inbox" and "filter"
        // are ignored.
        if (key == null || !key.matches("[^a-z]+")) {
            out[1] = selection;
            return args;
        }
        // The first row of table_info is the first declared column: number for phone_lookup, _id
        // for sms.
        Cursor info = db.rawQuery("PRAGMA table_info(" + out[0] + ")", null);
        info.moveToFirst();
        String column = info.getString(info.getColumnIndex("name"));
        info.close();
        out[1] = selection == null ? column + " = ?" : "(" + selection + ") AND " + column + " = ?";
        List<String> all = new ArrayList<>();
        if (args != null) {
            for (String a : args) {
                all.add(a);
            }
        }
        // Appended last because its "?" comes last in the selection.
        all.add(key);
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = new String[2];
        String[] a = target(uri, selection, args, t);
        return db.query(t[0], projection, t[1], a, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = new String[2];
        target(uri, null, null, t);
        // SQLite cannot insert a row with no columns, so an empty values set names _id, which is
        // stored as NULL and gets the next row id.
        return ContentUris.withAppendedId(uri, db.insert(t[0], values.size() == 0 ? "_id" : null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = new String[2];
        String[] a = target(uri, selection, args, t);
        return db.delete(t[0], t[1], a);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] t = new String[2];
        String[] a = target(uri, selection, args, t);
        return db.update(t[0], values, t[1], a);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

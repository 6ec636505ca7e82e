package com.c.d.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for a system provider (MediaStore, SMS, contacts), kept in an in-memory SQLite
 * database. The uri's first path segment that names a table picks the table (else the first
 * table); a segment after it filters on the table's first column.
 */
public class FakeProvider extends ContentProvider {

    private SQLiteDatabase db;
    private final List<String> tables = new ArrayList<>();

    public static FakeProvider install(String authority, String... createSql) {
        FakeProvider provider = Robolectric.setupContentProvider(FakeProvider.class, authority);
        for (String sql : createSql) {
            provider.db.execSQL(sql);
            provider.tables.add(sql.split("\\s+")[2]);
        }
        return provider;
    }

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
        out[0] = tables.get(0);
        String key = null;
        for (int i = 0; i < segments.size(); i++) {
            if (tables.contains(segments.get(i))) {
                out[0] = segments.get(i);
                key = i + 1 < segments.size() ? segments.get(segments.size() - 1) : null;
            }
        }
        if (key == null && segments.size() == 1 && !tables.contains(segments.get(0))) {
            key = segments.get(0);
        }
        if (key == null || !key.matches("[^a-z]+")) {
            out[1] = selection;
            return args;
        }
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

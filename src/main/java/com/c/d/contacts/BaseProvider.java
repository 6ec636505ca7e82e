/*
 * Shared query and insert logic for content-provider tables, parameterised by the row type. A
 * subclass sets the table URI with setUri and supplies fromCursor and toContentValues. queryList
 * and querySingle open a cursor, convert rows through fromCursor and then close it.
 */
package com.c.d.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProvider<E> {

    protected Context context;
    protected Uri uri;

    public BaseProvider(Context context) {
        this.context = context;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri insert2(E item) throws SQLException {
        // Returns null without touching the provider when there is no item or the subclass
        // produces no values.
        if (item == null) {
            return null;
        }
        ContentValues values = toContentValues(item);
        if (values == null) {
            return null;
        }
        return context.getContentResolver().insert(uri, values);
    }

    /**
     * @param sortOrder 降序：date desc; 升序：date asc
     */
    public List<E> queryAll(String sortOrder) {
        // No where clause, so every row of the current uri is returned; subclasses may override
        // this to add one.
        return queryList(null, null, null, sortOrder);
    }

    /**
     * @param where 查询条件
     *              查询通话详单表详见 {@link CallLogProvider#cursorToRecord(Cursor)}
     *              查询音频表详见 {@link AudioProvider#cursorToItem(Cursor)}
     * @param sortOrder 降序：date desc; 升序：date asc
     */
    public List<E> queryList(String[] projection, String where, String[] selectionArgs, String sortOrder) {
        Cursor cursor = queryCursor(uri, projection, where, selectionArgs, sortOrder);
        // null here means the query failed; an empty table gives an empty list instead.
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        List<E> list = cursorToList(cursor);
        closeCursor(cursor);
        return list;
    }

    /**
     * Reads only the first row and closes the cursor in every case; a conversion exception is
     * printed and yields null.
     */
    public E querySingle(Cursor cursor) {
        E item = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = fromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return item;
    }

    public Cursor queryCursor(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, where, selectionArgs, sortOrder);
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Does not close the cursor, since callers such as queryList close it afterwards. Rows for
     * which fromCursor returns null are skipped.
     */
    public List<E> cursorToList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<E> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                E e = fromCursor(cursor);
                if (e != null) {
                    list.add(e);
                }
            } while (cursor.moveToNext());
        }
        return list;
    }

    public abstract ContentValues toContentValues(E e);

    public abstract E fromCursor(Cursor cursor);
}

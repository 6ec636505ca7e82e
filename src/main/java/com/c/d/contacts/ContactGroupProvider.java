/*
 * Manages contact groups through the contacts provider's Groups table, mapping rows to
 * ContactGroup. Updates, and inserts through insert2, both take their values from buildValues, and
 * queryAll skips groups flagged as deleted.
 */
package com.c.d.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.app.data.bean.ContactGroup;
import com.app.data.util.StringUtils;

import java.util.List;

public class ContactGroupProvider extends BaseProvider<ContactGroup> {

    public ContactGroupProvider(Context context) {
        super(context);
        setUri(groupsUri);
    }

    public int deleteGroup(ContactGroup contactGroup) {
        // The row is addressed by appending the group id to the Groups URI, so no where clause is
        // needed.
        Uri temp = ContentUris.withAppendedId(groupsUri, contactGroup.id);
        return context.getContentResolver().delete(temp, null, null);
    }

    public int updateGroup(ContactGroup contactGroup) {
        Uri temp = ContentUris.withAppendedId(groupsUri, contactGroup.id);
        ContentValues values = buildValues(contactGroup);
        // Returns the number of rows changed; GROUP_VISIBLE is set to 1 again on every update.
        return context.getContentResolver().update(temp, values, null, null);
    }

    public ContactGroup queryByUri(Uri uri) {
        // Reads all columns of the first row at the given uri, whether or not it is flagged
        // deleted.
        return querySingle(queryCursor(uri, null, null, null, null));
    }

    @Override
    public List<ContactGroup> queryAll(String order) {
        //查询全部分组信息需要是没有被删除的
        return queryList(null, ContactsContract.Groups.DELETED + " = " + 0 + " ", null, order);
    }

    @Override
    public ContentValues toContentValues(ContactGroup contactGroup) {
        return buildValues(contactGroup);
    }

    public ContentValues buildValues(ContactGroup contactGroup) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, contactGroup.title);
        // Account fields are written only when non-empty, so an update never blanks an existing
        // account.
        if (!StringUtils.isEmpty(contactGroup.accountType)) {
            values.put(ContactsContract.Groups.ACCOUNT_TYPE, contactGroup.accountType);
        }
        if (!StringUtils.isEmpty(contactGroup.accountName)) {
            values.put(ContactsContract.Groups.ACCOUNT_NAME, contactGroup.accountName);
        }
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);

        return values;
    }

    public ContactGroup cursorToGroup(Cursor cursor) {
        ContactGroup contactGroup = new ContactGroup();
        // getColumnIndex gives -1 for a missing column, so queries feeding this must keep these
        // four columns.
        contactGroup.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
        contactGroup.title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
        contactGroup.accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
        contactGroup.accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
        return contactGroup;
    }

    private static final Uri groupsUri = ContactsContract.Groups.CONTENT_URI;

    @Override
    public ContactGroup fromCursor(Cursor cursor) {
        return cursorToGroup(cursor);
    }
}

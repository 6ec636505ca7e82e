package com.phone.data.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds the contact behind a phone number, and its photo.
 */
public class ContactLookup {

    public static class ContactInfo {
        public String id;
        public String name;
        public String photoId;
    }

    /**
     * The contact whose number matches, or null.
     */
    public static ContactInfo lookup(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // The number becomes a uri path segment, so it is encoded first.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_ID};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Several contacts can share a number; only the first row is used.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContactInfo info = new ContactInfo();
            // The indexes follow the projection order above.
            info.id = cursor.getString(0);
            info.name = cursor.getString(1);
            info.photoId = cursor.getString(2);
            return info;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the contact's photo to the cache folder and returns that file's path, or null when
     * the contact has no photo.
     */
    public static String getPhotoPath(Context context, String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        // contactId must be numeric, or Long.parseLong throws NumberFormatException.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        // No photo: nothing is written to the cache folder.
        if (in == null) {
            return null;
        }
        // One file per contact id, rewritten on every call.
        File file = new File(context.getCacheDir(), "contact_photo_" + contactId);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The photo data row as Base64, or null.
     */
    public static String loadPhoto(Context context, String photoId) {
        if (TextUtils.isEmpty(photoId)) {
            return null;
        }
        // The photo id from lookup is the _id of a row in the data table, so it is matched against
        // Data._ID.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data._ID + " = ?", new String[]{photoId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            byte[] photo = cursor.getBlob(0);
            // NO_WRAP keeps the text on one line, with no line breaks.
            return photo == null ? null : Base64.encodeToString(photo, Base64.NO_WRAP);
        } finally {
            cursor.close();
        }
    }
}

package com.pelnemex.airmoreplus.fileutil;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.app.core.model.Contact;

import java.io.InputStream;
import java.util.Locale;

/**
 * Contact names, numbers and photos for the contact lists and the search.
 */
public class AlbumNameResolver {

    /**
     * The contact's display name from the contacts provider, or null when there is none.
     */
    public static String resolveName(Context context, String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        // The id is bound as a selection arg, so it is never pasted into the SQL text.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + "=?", new String[]{contactId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, and a missing contact gives null. The finally closes the
            // cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when the pinyin of the name holds the text, e.g. "zhoujie" for "周杰伦".
     */
    public static boolean matchesName(Contact contact, String text) {
        String name = nameOf(contact);
        // The name is lower-cased before conversion, but text is compared as given, so callers
        // pass lower-case pinyin.
        return name != null && PinyinUtil.getInstance().toPinyin(name.toLowerCase()).contains(text);
    }

    /**
     * True when the name's initials hold the text: "zjl" for "周杰伦", "js" for "John Smith".
     */
    public static boolean matchesInitials(Contact contact, String text) {
        String name = nameOf(contact);
        if (name == null) {
            return false;
        }
        StringBuilder initials = new StringBuilder();
        boolean wordStart = true;
        // A character that converts to pinyin adds its first letter and ends the word. A letter or
        // digit adds itself only at a word start; anything else starts a new word. "John Smith"
        // gives "js".
        for (char c : name.toLowerCase().toCharArray()) {
            String pinyin = PinyinUtil.getInstance().toPinyin(String.valueOf(c));
            if (!pinyin.equals(String.valueOf(c))) {
                initials.append(pinyin.charAt(0));
                wordStart = true;
            } else if (Character.isLetterOrDigit(c)) {
                if (wordStart) {
                    initials.append(c);
                }
                wordStart = false;
            } else {
                wordStart = true;
            }
        }
        return initials.indexOf(text) != -1;
    }

    /**
     * The number written as usual in the phone's country; unchanged when it can't be formatted.
     */
    public static String formatNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        // Uses the country of the default locale, e.g. "US". formatNumber returns null when it
        // can't parse the number.
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public static Bitmap getContactPhoto(Context context, String contactId) {
        // The digits check keeps parseLong from throwing on an id that isn't a number.
        if (TextUtils.isEmpty(contactId) || !TextUtils.isDigitsOnly(contactId)) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
        if (in == null) {
            return null;
        }
        try {
            // Gives null when the data can't be decoded. A failing close is only logged.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String nameOf(Contact contact) {
        // Prefers the structured name's display name and falls back to the contact's own. Gives
        // null when both are missing.
        if (contact.name != null && !TextUtils.isEmpty(contact.name.displayName)) {
            return contact.name.displayName;
        }
        return contact.displayName;
    }
}

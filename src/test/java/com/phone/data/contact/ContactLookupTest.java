package com.phone.data.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.c.d.contacts.FakeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactLookupTest {

    /**
     * A caller's number gives the contact's name and its photo, as the call and SMS pushes use.
     */
    @Test
    public void numberGivesNameAndPhoto() {
        FakeProvider contacts = FakeProvider.install("com.android.contacts",
                "CREATE TABLE phone_lookup (number TEXT, _id TEXT, display_name TEXT, photo_id TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, data15 BLOB)");
        contacts.insertRow("phone_lookup", "number", "5551234", "_id", "7", "display_name", "Ann", "photo_id", "3");
        contacts.insertRow("data", "_id", 3, "data15", new byte[]{1, 2, 3});
        Context context = RuntimeEnvironment.getApplication();

        ContactLookup.ContactInfo info = ContactLookup.lookup(context, "5551234");
        assertEquals("Ann", info.name);
        assertEquals("7", info.id);
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), ContactLookup.loadPhoto(context, info.photoId));
        assertNull(ContactLookup.lookup(context, "000"));
    }
}

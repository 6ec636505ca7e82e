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
        FakeProvider contacts = FakeProvider.contacts();
        // The name, phone and photo rows are tied to the contact through raw_contact_id 7.
        contacts.insertRow("raw_contacts", "_id", 7);
        contacts.insertRow("data", "raw_contact_id", 7, "mimetype", "vnd.android.cursor.item/name", "data1", "Ann");
        contacts.insertRow("data", "raw_contact_id", 7, "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "5551234");
        contacts.insertRow("data", "_id", 3, "raw_contact_id", 7, "mimetype", "vnd.android.cursor.item/photo",
                "data15", new byte[]{1, 2, 3});
        Context context = RuntimeEnvironment.getApplication();

        ContactLookup.ContactInfo info = ContactLookup.lookup(context, "5551234");
        assertEquals("Ann", info.name);
        // The contact id comes back as a string.
        assertEquals("7", info.id);
        // The photo id points at the photo data row, and the photo is returned as Base64 of data15
        // without line breaks.
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), ContactLookup.loadPhoto(context, info.photoId));
        // A number that matches no contact gives null.
        assertNull(ContactLookup.lookup(context, "000"));
    }
}

package com.pelnemex.airmoreplus.ui.activity.file;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.airmore.plus.R;
import com.app.core.model.Contact;
import com.pelnemex.airmoreplus.data.AllDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The search screen, opened as the contact list opens it (the list in AllDataManager, "FileType"
 * 30), finds a contact by the initials of its name's pinyin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchActivityTest {

    /**
     * Contact and raw contact get the same id, and only the display name is set. That name is what
     * the search matches on.
     */
    private static Contact contact(String id, String name) {
        Contact contact = new Contact();
        contact.contactId = id;
        contact.rawContactId = id;
        contact.name = new Contact.NameEntry();
        contact.name.displayName = name;
        return contact;
    }

    @Test
    public void findsContactByPinyinInitials() {
        Contact jay = contact("1", "周杰伦");
        // Only the middle entry may match "zjl", so the expected count is 1.
        AllDataManager.getInstance().setItems(Arrays.asList(contact("2", "王菲"), jay, contact("3", "John Smith")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("FileType", 30);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.et_search)).setText("zjl");

        // The result is read straight after setText with no idling, so filtering must run
        // synchronously on the text change.
        ListView list = (ListView) activity.findViewById(R.id.lv_search);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter must hand back the very object given to AllDataManager.
        assertSame(jay, list.getAdapter().getItem(0));
    }
}

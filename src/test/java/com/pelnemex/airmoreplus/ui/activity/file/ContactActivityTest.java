package com.pelnemex.airmoreplus.ui.activity.file;

import static com.pelnemex.airmoreplus.ui.activity.file.VideoActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;

import com.airmore.plus.R;
import com.app.core.model.Contact;
import com.c.d.contacts.FakeProvider;
import com.pelnemex.airmoreplus.ui.files.ContactPresenter;
import com.pelnemex.airmoreplus.ui.media.list.ContactListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * ContactActivity: the phone's contacts in letter order under their letter headers, and one
 * deleted from the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void listsContactsByLetterAndDeletes() throws Exception {
        FakeProvider contacts = FakeProvider.contacts();
        // Bob is inserted first, so Ann leading the list shows it sorts by name rather than by
        // insert order.
        String[][] people = {{"1", "Bob", "5550001"}, {"2", "Ann", "5550002"}};
        for (String[] p : people) {
            contacts.insertRow("raw_contacts", "_id", p[0]);
            // Each contact is one raw_contacts row plus a name row and a phone row in data, joined
            // on raw_contact_id.
            contacts.insertRow("data", "raw_contact_id", p[0], "mimetype", "vnd.android.cursor.item/name", "data1", p[1]);
            contacts.insertRow("data", "raw_contact_id", p[0], "mimetype", "vnd.android.cursor.item/phone_v2",
                    "data1", p[2], "data2", "2");
        }

        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        final ContactPresenter presenter = (ContactPresenter) activity.getSupportFragmentManager()
                .findFragmentByTag(ContactPresenter.class.getName());
        idleUntil(() -> presenter.delegate.adapter.getCount() == 2);
        final ContactListFragment list = presenter.delegate;
        assertEquals("Ann", ((Contact) list.adapter.getItem(0)).displayName);
        assertEquals("Bob", ((Contact) list.adapter.getItem(1)).displayName);
        // The header id is the initial letter as a char, so 'A' (65) for Ann.
        assertEquals('A', list.adapter.getHeaderId(0));

        // Select mode goes on first, so the radio click marks row 0 (Ann) instead of opening it.
        list.toolbar.selectText.performClick();
        android.view.View row = list.adapter.getView(0, null, list.listView.getWrappedList());
        row.findViewById(R.id.iv_radio).performClick();
        activity.findViewById(R.id.iv_delete).performClick();
        // The confirmation dialog can appear after posted work, so its yes button is waited for.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        idleUntil(() -> list.adapter.getCount() == 1);
        assertEquals("Bob", ((Contact) list.adapter.getItem(0)).displayName);
    }
}

package com.pelnemex.airmore.iJetty.json;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Base64;

import com.pelnemex.airmore.AirMoreApp;
import com.app.core.model.Contact;
import com.app.core.model.Contact.AddressEntry;
import com.app.core.model.Contact.DataEntry;
import com.app.core.model.Contact.EmailEntry;
import com.app.core.model.Contact.EventEntry;
import com.app.core.model.Contact.ImEntry;
import com.app.core.model.Contact.NameEntry;
import com.app.core.model.Contact.NicknameEntry;
import com.app.core.model.Contact.OrganizationEntry;
import com.app.core.model.Contact.PhoneEntry;
import com.app.core.model.Contact.PhotoEntry;
import com.app.core.model.Contact.RelationEntry;
import com.app.core.model.Contact.WebsiteEntry;
import com.app.data.bean.ContactGroup;
import com.c.d.contacts.ContactGroupProvider;
import com.c.d.contacts.RawContactDataStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人、分组 json
 * Each data entry carries ID, Type, Label and (from the web) Action: 1 insert, 2 update,
 * 3 delete, 4 update or insert.
 */
public class ContactConverter {

    /**
     * A null group list gives "[]".
     */
    public static String getGroupListJson() throws JSONException {
        List<ContactGroup> groups = new ContactGroupProvider(AirMoreApp.getContext()).queryAll(null);
        JSONArray array = new JSONArray();
        if (groups != null) {
            for (ContactGroup group : groups) {
                array.put(groupToJson(group));
            }
        }
        return array.toString();
    }

    /**
     * Returns null for a null group rather than an empty object.
     */
    public static JSONObject groupToJson(ContactGroup group) throws JSONException {
        if (group == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        object.put("ID", group.id);
        object.put("GroupName", group.title);
        object.put("AccountName", group.accountName);
        object.put("AccountType", group.accountType);
        return object;
    }

    public static String getContactListJson() throws JSONException {
        List<Contact> contacts = new RawContactDataStore(AirMoreApp.getContext()).queryAll(null);
        return contactsToJson(contacts).toString();
    }

    /**
     * Name, nickname and photo may be null and are then left out. The list fields are iterated
     * without checks, so they must never be null.
     */
    public static JSONArray contactsToJson(List<Contact> contacts) throws JSONException {
        JSONArray array = new JSONArray();
        if (contacts == null) {
            return array;
        }
        for (Contact c : contacts) {
            JSONObject object = new JSONObject();
            object.put("RawContactId", c.rawContactId);
            object.put("ContactId", c.contactId);
            object.put("DisplayName", c.displayName);
            object.put("AccountName", c.accountName);
            object.put("AccountType", c.accountType);
            if (c.name != null) {
                // entryJson returns the entry object and put returns the same object, so the
                // chained fields land next to ID, Type and Label.
                object.put("Name", entryJson(c.name)
                        .put("GivenName", c.name.givenName)
                        .put("MiddleName", c.name.middleName)
                        .put("FamilyName", c.name.familyName)
                        .put("DisplayName", c.name.displayName));
            }
            if (c.nickname != null) {
                object.put("Nickname", entryJson(c.nickname).put("Name", c.nickname.name));
            }
            // Written only when there are photo bytes. NO_WRAP keeps the Base64 text on one line,
            // with no newlines inside the JSON string.
            if (c.photo != null && c.photo.photo != null) {
                object.put("Photo", entryJson(c.photo).put("Data", Base64.encodeToString(c.photo.photo, Base64.NO_WRAP)));
            }
            // Every list key is always written, as an empty array when there are no entries.
            JSONArray phones = new JSONArray();
            for (PhoneEntry e : c.phones) {
                phones.put(entryJson(e).put("Number", e.number));
            }
            object.put("Phones", phones);
            JSONArray emails = new JSONArray();
            for (EmailEntry e : c.emails) {
                emails.put(entryJson(e).put("Address", e.address));
            }
            object.put("Emails", emails);
            JSONArray ims = new JSONArray();
            for (ImEntry e : c.ims) {
                ims.put(entryJson(e).put("Handle", e.handle));
            }
            object.put("Ims", ims);
            JSONArray addresses = new JSONArray();
            for (AddressEntry e : c.addresses) {
                addresses.put(entryJson(e)
                        .put("FormattedAddress", e.formattedAddress)
                        .put("Street", e.street)
                        .put("PoBox", e.poBox)
                        .put("Neighborhood", e.neighborhood)
                        .put("City", e.city)
                        .put("Region", e.region)
                        .put("Postcode", e.postcode)
                        .put("Country", e.country));
            }
            object.put("Addresses", addresses);
            JSONArray organizations = new JSONArray();
            for (OrganizationEntry e : c.organizations) {
                organizations.put(entryJson(e)
                        .put("Company", e.company)
                        .put("Department", e.department)
                        .put("Title", e.title));
            }
            object.put("Organizations", organizations);
            JSONArray groups = new JSONArray();
            // Groups and notes carry only the shared fields: the group id travels in Type and the
            // note text in Label.
            for (DataEntry e : c.groupMemberships) {
                groups.put(entryJson(e));
            }
            object.put("Groups", groups);
            JSONArray notes = new JSONArray();
            for (DataEntry e : c.notes) {
                notes.put(entryJson(e));
            }
            object.put("Notes", notes);
            JSONArray websites = new JSONArray();
            for (WebsiteEntry e : c.websites) {
                websites.put(entryJson(e).put("Url", e.url));
            }
            object.put("Websites", websites);
            JSONArray events = new JSONArray();
            for (EventEntry e : c.events) {
                events.put(entryJson(e).put("StartDate", e.startDate));
            }
            object.put("Events", events);
            JSONArray relations = new JSONArray();
            for (RelationEntry e : c.relations) {
                relations.put(entryJson(e).put("Name", e.name));
            }
            object.put("Relations", relations);
            array.put(object);
        }
        return array;
    }

    /**
     * A null array gives null, not an empty list. Of the top-level fields only RawContactId is
     * read back; ContactId, DisplayName and the account are ignored.
     */
    public static List<Contact> parseContacts(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A non-object element throws JSONException and the whole parse fails.
            JSONObject object = array.getJSONObject(i);
            Contact c = new Contact();
            c.rawContactId = object.optString("RawContactId", null);
            JSONObject o = object.optJSONObject("Name");
            if (o != null) {
                // The MIME type comes from the key the entry sits under, never from the JSON.
                NameEntry e = readEntry(new NameEntry(), o, StructuredName.CONTENT_ITEM_TYPE);
                e.givenName = o.optString("GivenName", null);
                e.middleName = o.optString("MiddleName", null);
                e.familyName = o.optString("FamilyName", null);
                e.displayName = o.optString("DisplayName", null);
                c.name = e;
            }
            o = object.optJSONObject("Nickname");
            if (o != null) {
                c.nickname = readEntry(new NicknameEntry(), o, Nickname.CONTENT_ITEM_TYPE);
                c.nickname.name = o.optString("Name", null);
            }
            o = object.optJSONObject("Photo");
            if (o != null) {
                c.photo = readEntry(new PhotoEntry(), o, Photo.CONTENT_ITEM_TYPE);
                // A missing Data gives "" and an empty byte array. Bad Base64 throws
                // IllegalArgumentException, which is not a JSONException.
                c.photo.photo = Base64.decode(o.optString("Data"), Base64.DEFAULT);
            }
            JSONArray list = object.optJSONArray("Phones");
            // The null check sits in the loop condition, so an absent key means no iterations and
            // leaves the list as it was.
            for (int j = 0; list != null && j < list.length(); j++) {
                PhoneEntry e = readEntry(new PhoneEntry(), list.getJSONObject(j), Phone.CONTENT_ITEM_TYPE);
                e.number = list.getJSONObject(j).optString("Number", null);
                c.phones.add(e);
            }
            list = object.optJSONArray("Emails");
            for (int j = 0; list != null && j < list.length(); j++) {
                EmailEntry e = readEntry(new EmailEntry(), list.getJSONObject(j), Email.CONTENT_ITEM_TYPE);
                e.address = list.getJSONObject(j).optString("Address", null);
                c.emails.add(e);
            }
            list = object.optJSONArray("Ims");
            for (int j = 0; list != null && j < list.length(); j++) {
                ImEntry e = readEntry(new ImEntry(), list.getJSONObject(j), Im.CONTENT_ITEM_TYPE);
                e.handle = list.getJSONObject(j).optString("Handle", null);
                c.ims.add(e);
            }
            list = object.optJSONArray("Addresses");
            for (int j = 0; list != null && j < list.length(); j++) {
                // o is reused here; the Name and Nickname objects are no longer needed.
                o = list.getJSONObject(j);
                AddressEntry e = readEntry(new AddressEntry(), o, StructuredPostal.CONTENT_ITEM_TYPE);
                e.formattedAddress = o.optString("FormattedAddress", null);
                e.street = o.optString("Street", null);
                e.poBox = o.optString("PoBox", null);
                e.neighborhood = o.optString("Neighborhood", null);
                e.city = o.optString("City", null);
                e.region = o.optString("Region", null);
                e.postcode = o.optString("Postcode", null);
                e.country = o.optString("Country", null);
                c.addresses.add(e);
            }
            list = object.optJSONArray("Organizations");
            for (int j = 0; list != null && j < list.length(); j++) {
                o = list.getJSONObject(j);
                OrganizationEntry e = readEntry(new OrganizationEntry(), o, Organization.CONTENT_ITEM_TYPE);
                e.company = o.optString("Company", null);
                e.department = o.optString("Department", null);
                e.title = o.optString("Title", null);
                c.organizations.add(e);
            }
            list = object.optJSONArray("Groups");
            for (int j = 0; list != null && j < list.length(); j++) {
                // The group id comes back through Type.
                c.groupMemberships.add(readEntry(new DataEntry(), list.getJSONObject(j), GroupMembership.CONTENT_ITEM_TYPE));
            }
            list = object.optJSONArray("Notes");
            for (int j = 0; list != null && j < list.length(); j++) {
                // The note text comes back through Label.
                c.notes.add(readEntry(new DataEntry(), list.getJSONObject(j), Note.CONTENT_ITEM_TYPE));
            }
            list = object.optJSONArray("Websites");
            for (int j = 0; list != null && j < list.length(); j++) {
                WebsiteEntry e = readEntry(new WebsiteEntry(), list.getJSONObject(j), Website.CONTENT_ITEM_TYPE);
                e.url = list.getJSONObject(j).optString("Url", null);
                c.websites.add(e);
            }
            list = object.optJSONArray("Events");
            for (int j = 0; list != null && j < list.length(); j++) {
                EventEntry e = readEntry(new EventEntry(), list.getJSONObject(j), Event.CONTENT_ITEM_TYPE);
                e.startDate = list.getJSONObject(j).optString("StartDate", null);
                c.events.add(e);
            }
            list = object.optJSONArray("Relations");
            for (int j = 0; list != null && j < list.length(); j++) {
                RelationEntry e = readEntry(new RelationEntry(), list.getJSONObject(j), Relation.CONTENT_ITEM_TYPE);
                e.name = list.getJSONObject(j).optString("Name", null);
                c.relations.add(e);
            }
            contacts.add(c);
        }
        return contacts;
    }

    /**
     * Group memberships keep the group id in Type, notes keep the text in Label.
     */
    private static JSONObject entryJson(DataEntry e) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("ID", e.id);
        object.put("Type", e.type);
        object.put("Label", e.label);
        return object;
    }

    /**
     * Fills the shared fields onto e and returns it, so the caller keeps the subtype and can set
     * its own fields.
     */
    private static <T extends DataEntry> T readEntry(T e, JSONObject object, String mimeType) {
        e.id = object.optString("ID", null);
        e.mimeType = mimeType;
        // Gives 0 when the key is absent or not a number; numeric strings are converted.
        e.type = object.optInt("Type");
        e.label = object.optString("Label", null);
        // Kept as text (codes 1 to 4, per the class comment). Null when absent.
        e.action = object.optString("Action", null);
        return e;
    }
}

package com.app.core.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One raw contact with its data rows. Ids are kept as strings, as read from the provider.
 */
public class Contact {
    /**
     * Not initialised, so null until the row is read.
     */
    public String rawContactId;
    public String contactId;
    public String displayName;
    public String accountName;
    public String accountType;
    /**
     * The name's first letter, used for the side bar and the list headers.
     */
    public String sortKey;

    public NameEntry name;
    public NicknameEntry nickname;
    public PhotoEntry photo;
    /**
     * The lists start empty, not null, so readers can add or iterate without a null check.
     */
    public List<PhoneEntry> phones = new ArrayList<PhoneEntry>();
    public List<EmailEntry> emails = new ArrayList<EmailEntry>();
    public List<AddressEntry> addresses = new ArrayList<AddressEntry>();
    public List<ImEntry> ims = new ArrayList<ImEntry>();
    public List<DataEntry> groupMemberships = new ArrayList<DataEntry>();
    public List<DataEntry> notes = new ArrayList<DataEntry>();
    public List<OrganizationEntry> organizations = new ArrayList<OrganizationEntry>();
    public List<WebsiteEntry> websites = new ArrayList<WebsiteEntry>();
    public List<EventEntry> events = new ArrayList<EventEntry>();
    public List<RelationEntry> relations = new ArrayList<RelationEntry>();

    /**
     * Two contacts are equal when they stand for the same raw contact.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A contact without a raw id equals only itself, even to another contact whose id is also
        // null.
        if (!(o instanceof Contact) || rawContactId == null) {
            return false;
        }
        return rawContactId.equals(((Contact) o).rawContactId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, and equal ids give equal hashes.
        return rawContactId == null ? 0 : rawContactId.hashCode();
    }

    /**
     * One row of the data table. action tells an update what to do with it ("1" insert, "2"
     * update, "3" delete, "4" update or insert).
     */
    public static class DataEntry {
        public String id;
        public String mimeType;
        public int type;
        public String label;
        public String action;
    }

    /**
     * name, nickname and photo hold one row each and stay null when the contact has none.
     */
    public static class NameEntry extends DataEntry {
        public String givenName;
        public String middleName;
        public String familyName;
        public String displayName;

        /**
         * True only when all four parts are null or ""; a name with only a family name is not
         * empty.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(displayName) && TextUtils.isEmpty(givenName)
                    && TextUtils.isEmpty(middleName) && TextUtils.isEmpty(familyName);
        }
    }

    public static class NicknameEntry extends DataEntry {
        public String name;
    }

    public static class PhotoEntry extends DataEntry {
        public byte[] photo;
    }

    public static class PhoneEntry extends DataEntry {
        public String number;
    }

    public static class EmailEntry extends DataEntry {
        public String address;
    }

    public static class AddressEntry extends DataEntry {
        public String formattedAddress;
        public String street;
        public String poBox;
        public String neighborhood;
        public String city;
        public String region;
        public String postcode;
        public String country;
    }

    public static class ImEntry extends DataEntry {
        public String handle;
    }

    public static class OrganizationEntry extends DataEntry {
        public String company;
        public String department;
        public String title;
    }

    public static class WebsiteEntry extends DataEntry {
        public String url;
    }

    public static class EventEntry extends DataEntry {
        public String startDate;
    }

    public static class RelationEntry extends DataEntry {
        public String name;
    }

    /**
     * A row of the raw contacts table.
     */
    public static class RawContact {
        public String id;
        public String contactId;
        public String displayName;
        public String accountName;
        public String accountType;
    }
}

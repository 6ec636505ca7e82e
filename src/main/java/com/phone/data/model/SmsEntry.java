package com.phone.data.model;

/**
 * One SMS row. date is in milliseconds; type is the provider's message box (1 inbox, 2 sent...).
 */
public class SmsEntry {
    public long id;
    public String threadId;
    public String address;
    /**
     * The contact's name for the address, or null when it is not a contact.
     */
    public String showName;
    public String body;
    public long date;
    public int type;
    public int read;

    @Override
    public String toString() {
        // Leaves out body and showName, so a printed entry never shows the message text or the
        // contact's name.
        return "SmsEntry{id=" + id + ", threadId=" + threadId + ", address=" + address + ", date=" + date
                + ", type=" + type + ", read=" + read + "}";
    }
}

package com.pelnemex.airmoreplus.fileutil;

import com.app.core.model.Contact;

import java.util.Comparator;

/**
 * Orders a contact's phone numbers by the number text, so a contact's numbers always show in the
 * same order.
 */
public class NumberComparator implements Comparator<Contact.PhoneEntry> {

    @Override
    public int compare(Contact.PhoneEntry a, Contact.PhoneEntry b) {
        String x = a.number == null ? "" : a.number;
        String y = b.number == null ? "" : b.number;
        return x.compareTo(y);
    }
}

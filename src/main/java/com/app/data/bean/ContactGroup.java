package com.app.data.bean;

public class ContactGroup {
    /**
     * A numeric id, unlike Contact, which keeps its ids as strings.
     */
    public long id;
    public String title;
    public String accountType;
    public String accountName;
}

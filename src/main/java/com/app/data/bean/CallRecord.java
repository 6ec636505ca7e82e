package com.app.data.bean;

/**
 * One call-log row; date in milliseconds, duration in seconds.
 */
public class CallRecord {
    public String id;
    public String name;
    public String number;
    public long duration;
    /**
     * Epoch milliseconds; a call ends at date + duration * 1000, e.g. 90 s adds 90000.
     */
    public long date;
    public int type;
}

package com.core.phone.model;

import com.phone.data.model.SmsEntry;

/**
 * A conversation: its newest message and how many messages it has.
 */
public class SmsThread {
    public SmsEntry latest;
    /**
     * Number of messages in the thread, the latest one among them.
     */
    public int count;
}

package com.pelnemex.airmoreplus.transfer.db.bean;

import org.litepal.crud.DataSupport;

/**
 * A saved phone; only stored, never read back.
 */
public class PhoneInfo extends DataSupport {
    private int id;
}

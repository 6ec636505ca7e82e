/*
 * Saves PhoneInfo rows through LitePal from one lazily created shared instance.
 */
package com.pelnemex.airmoreplus.transfer.db.biz;

import com.pelnemex.airmoreplus.transfer.db.bean.PhoneInfo;

public class PhoneBiz {
    private static class PhoneBizHolder {
        public static final PhoneBiz instance = new PhoneBiz();
    }

    public static PhoneBiz getInstance() {
        return PhoneBizHolder.instance;
    }

    public void savePhone(PhoneInfo phone) {
        phone.save();
    }
}

package com.c.d.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.core.phone.model.SmsThread;
import com.phone.data.model.SmsEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsDaoTest {

    /**
     * Conversations carry their newest message and size; messages page newest first and delete by
     * conversation.
     */
    @Test
    public void threadsMessagesAndDeletes() {
        FakeProvider sms = FakeProvider.sms();
        sms.insertRow("sms", "thread_id", "1", "address", "555", "body", "hi", "date", 1000, "type", 1, "read", 1);
        sms.insertRow("sms", "thread_id", "2", "address", "777", "body", "yo", "date", 2000, "type", 1, "read", 0);
        sms.insertRow("sms", "thread_id", "1", "address", "555", "body", "ok", "date", 3000, "type", 2, "read", 1);
        SmsDao dao = new SmsDao(RuntimeEnvironment.getApplication());

        List<SmsThread> threads = dao.listThreads();
        assertEquals(2, threads.size());
        // Thread 1 has two messages, and "ok" at 3000 is its newest.
        assertEquals("ok", threads.get(0).latest.body);
        assertEquals(2, threads.get(0).count);
        // Page 1 of size 1 gives the older "hi".
        assertEquals("hi", dao.listByThreadPaged("1", 1, 1).get(0).body);

        // With no threadId set, the sms trigger gives this message a new thread, 3.
        SmsEntry draft = new SmsEntry();
        draft.address = "999";
        draft.body = "new";
        draft.date = 4000;
        draft.type = 2;
        assertNotNull(dao.insertMessage(draft));
        assertEquals("new", dao.listByType(2, 1).get(0).body);
        // Newest first: "new" at 4000, "ok" at 3000, then "yo" at 2000.
        assertEquals("yo", dao.listRecent(5).get(2).body);

        // Both messages of thread 1 are deleted, leaving threads 2 and 3.
        assertEquals(2, dao.deleteThreads(new String[]{"1"}));
        assertEquals(2, dao.listThreadsPaged(0, 5).size());
    }
}

package com.pelnemex.airmore.iJetty.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.c.d.contacts.FakeProvider;
import com.pelnemex.airmore.service.NotificationSettings;
import com.pelnemex.airmore.service.NotifyListenerService;
import com.pelnemex.airmoreplus.AppStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.concurrent.BlockingQueue;

/**
 * The phone-data API over HTTP on 127.0.0.1, against the contacts, call log and SMS providers and
 * the clipboard; pushed events are read on /channel.do.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDataApiTest extends ApiTestBase {

    @Test
    public void contactsAddGroupAddListDelete() throws Exception {
        FakeProvider.contacts();

        // The answer carries the group's ID, which the contact refers to as
        // "Groups":[{"Type":id}].
        long group = new JSONArray(post("ContactAddGroup", "[{\"GroupName\":\"Friends\"}]")).getJSONObject(0).getLong("ID");
        assertEquals("Friends", new JSONArray(post("ContactGroupGetList", "")).getJSONObject(0).getString("GroupName"));

        String ann = "[{\"Name\":{\"DisplayName\":\"Ann Lee\",\"GivenName\":\"Ann\"},"
                + "\"Phones\":[{\"Number\":\"5551234\",\"Type\":2}],\"Groups\":[{\"Type\":" + group + "}]}]";
        String id = new JSONArray(post("ContactAdd", ann)).getJSONObject(0).getString("RawContactId");
        JSONObject listed = new JSONArray(post("ContactGetList", "")).getJSONObject(0);
        assertEquals(id, listed.getString("RawContactId"));
        assertEquals("Ann Lee", listed.getJSONObject("Name").getString("DisplayName"));
        assertEquals("5551234", listed.getJSONArray("Phones").getJSONObject(0).getString("Number"));
        assertEquals(group, listed.getJSONArray("Groups").getJSONObject(0).getLong("Type"));

        post("ContactDeleteMul", "[{\"RawContactId\":\"" + id + "\"}]");
        // An empty list must be exactly "[]".
        assertEquals("[]", post("ContactGetList", ""));
    }

    @Test
    public void callHistoryListsAndDeletes() throws Exception {
        FakeProvider calls = FakeProvider.callLog();
        // Ann has the later date and is expected first, so the list is newest first.
        calls.insertRow("calls", "number", "5551234", "name", "Ann", "duration", 61, "date", 2000, "type", 1);
        calls.insertRow("calls", "number", "777", "duration", 0, "date", 1000, "type", 3);

        JSONArray history = new JSONArray(post("CallHistoryGetList", ""));
        assertEquals("Ann", history.getJSONObject(0).getString("ShowName"));
        assertEquals(61, history.getJSONObject(0).getInt("Duration"));
        // The second call has no name, so ShowName falls back to the number.
        assertEquals("777", history.getJSONObject(1).getString("ShowName"));

        String deleted = post("CallHistoryDeleteMul", "{\"Data\":[{\"ID\":\"" + history.getJSONObject(0).getString("ID") + "\"}]}");
        assertEquals(1, new JSONArray(deleted).length());
        assertEquals("777", new JSONArray(post("CallHistoryGetList", "")).getJSONObject(0).getString("Phone"));
        assertEquals(1, new JSONArray(post("CallHistoryGetList", "")).length());
    }

    @Test
    public void messagesListAddAndSendWithTheSentReportPushed() throws Exception {
        FakeProvider sms = FakeProvider.sms();
        // Thread 1 holds "hi" (1000) and "ok" (3000); thread 2 holds "yo" (2000).
        sms.insertRow("sms", "thread_id", "1", "address", "555", "body", "hi", "date", 1000, "type", 1, "read", 1);
        sms.insertRow("sms", "thread_id", "2", "address", "777", "body", "yo", "date", 2000, "type", 1, "read", 0);
        sms.insertRow("sms", "thread_id", "1", "address", "555", "body", "ok", "date", 3000, "type", 2, "read", 1);

        JSONArray threads = new JSONArray(post("MessageGetLatest", ""));
        // Thread 1 has the newest message, so it comes first with "ok" and a Count of 2. Inside
        // the thread "hi" is second, so that list is newest first too.
        assertEquals("ok", threads.getJSONObject(0).getString("Content"));
        assertEquals(2, threads.getJSONObject(0).getInt("Count"));
        JSONArray thread = new JSONArray(post("MessageGetList", "{\"ID\":\"" + threads.getJSONObject(0).getString("ID") + "\"}"));
        assertEquals("hi", thread.getJSONObject(1).getString("Content"));
        assertEquals("draft", new JSONObject(post("MessageAdd", "{\"Phone\":\"555\",\"Content\":\"draft\",\"MsgType\":3}")).getString("Content"));

        // The channel is opened before sending so that the MessageSent push is caught.
        BlockingQueue<String> pushed = openChannel();
        FakeProvider.smsService();
        assertEquals("2", post("MessageSend", "[{\"Phone\":\"555\",\"Content\":\"see you\",\"UniqueID\":\"u1\"}]"));
        assertEquals("555", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The sent report triggers the MessageSent push, whose ID is the UniqueID sent with the
        // message.
        AppStart.reportSentText();
        JSONObject sent = new JSONObject(awaitPush(pushed, "MessageSent"));
        assertEquals("u1", sent.getString("ID"));
        assertEquals("see you", sent.getJSONObject("Msg").getString("Content"));
    }

    @Test
    public void clipboardAddListDeleteAndPhoneCopiesPushed() throws Exception {
        // The channel is opened first so that the ClipboardNotify push from the phone's copy is
        // caught.
        BlockingQueue<String> pushed = openChannel();
        String item = "[{\"ID\":\"c1\",\"Time\":5,\"Content\":\"from pc\",\"OriginName\":\"PC\"}]";
        assertEquals("c1", new JSONArray(post("ClipboardAdd", item)).getJSONObject(0).getString("ID"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from pc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("from pc", new JSONArray(post("ClipboardGetList", "")).getJSONObject(0).getString("Content"));

        // A copy on the phone is pushed to the PC as ClipboardNotify.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "from phone"));
        JSONObject notify = new JSONObject(awaitPush(pushed, "ClipboardNotify"));
        assertEquals("from phone", notify.getJSONObject("Msg").getString("Content"));

        // The delete echoes the items it was given.
        assertEquals(item, post("ClipboardDeleteMul", item));
        assertFalse(post("ClipboardGetList", "").contains("from pc"));
    }

    @Test
    public void anotherAppsNotificationIsPushedAsAppNotify() throws Exception {
        BlockingQueue<String> pushed = openChannel();
        Notification note = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle("Lunch").setContentText("at noon").build();
        // The listener is called directly with a notification from another package. Its title and
        // text are pushed joined by a newline.
        Robolectric.buildService(NotifyListenerService.class).create().get().onNotificationPosted(new StatusBarNotification(
                "com.example.chat", "com.example.chat", 7, null, 0, 0, 0, note, Process.myUserHandle(), 0));
        JSONObject msg = new JSONObject(awaitPush(pushed, "AppNotify")).getJSONObject("Msg");
        assertEquals("com.example.chat", msg.getString("PackageName"));
        assertEquals("Lunch\nat noon", msg.getString("Content"));
    }

    @Test
    @Config(shadows = HangUpRecorder.class)
    public void callMadeRingingPushedAndHungUpFromThePc() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        assertEquals("true", post("CallMake", "{\"Phone\":\"5551234\"}"));
        Intent call = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:5551234", call.getAction() + " " + call.getDataString());
        NotificationSettings.openNotificationSettings(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());

        BlockingQueue<String> pushed = openChannel();
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is set ready and the call state set to ringing before the broadcast that reports
        // the call.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5559876");
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5559876"));
        JSONObject ringing = new JSONObject(awaitPush(pushed, "CallNotify"));
        assertEquals("5559876", ringing.getJSONObject("Msg").getString("Phone"));

        // Action 0 on the ring's ID hangs up. sendOnChannel returns only after the message is
        // handled, so ended is already set.
        sendOnChannel(pushed, "{\"ID\":\"" + ringing.getString("ID") + "\",\"Name\":\"CallNotify\",\"Msg\":{\"Action\":0}}");
        assertTrue(HangUpRecorder.ended);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // The idle broadcast pushes another CallNotify, this time with Action 0.
        assertEquals(0, new JSONObject(awaitPush(pushed, "CallNotify")).getJSONObject("Msg").getInt("Action"));
    }

    @Test
    public void receivedSmsPushedThenDeletedAndPcClipLandsOnThePhone() throws Exception {
        FakeProvider sms = FakeProvider.sms();
        sms.insertRow("sms", "thread_id", "2", "address", "777", "body", "yo", "date", 1000, "type", 1, "read", 1);
        BlockingQueue<String> pushed = openChannel();
        Thread.sleep(3000); // SmsObserver reports nothing in its first 3 s (real time)
        // The SMS provider stores an arriving message in the inbox and notifies content://sms/<id>.
        ContentValues values = new ContentValues();
        values.put("thread_id", "1");
        values.put("address", "555");
        values.put("body", "are you there?");
        values.put("date", System.currentTimeMillis());
        values.put("type", 1);
        values.put("read", 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri row = resolver.insert(Uri.parse("content://sms/inbox"), values);
        resolver.notifyChange(Uri.parse("content://sms/" + ContentUris.parseId(row)), null);
        // The push name is matched exactly as it is spelled here.
        JSONObject received = new JSONObject(awaitPush(pushed, "MessageRecived")).getJSONObject("Msg");
        assertEquals("555 are you there?", received.getString("Phone") + " " + received.getString("Content"));

        // Deleting the received message leaves only thread 2; deleting that thread empties the
        // list.
        post("MessageDeleteMul", "[{\"ID\":\"" + received.getString("ID") + "\"}]");
        JSONArray left = new JSONArray(post("MessageGetLatest", ""));
        assertEquals(1, left.length());
        post("MessageDeleteMulByThread", "[{\"ThreadID\":\"" + left.getJSONObject(0).getString("ID") + "\"}]");
        assertEquals("[]", post("MessageGetLatest", ""));

        // A ClipboardNotify from the PC is put on the phone's clipboard.
        sendOnChannel(pushed, "{\"ID\":\"p1\",\"Name\":\"ClipboardNotify\",\"Msg\":{\"ID\":\"p1\",\"Time\":5,"
                + "\"Content\":\"from the pc\",\"OriginName\":\"PC\"}}");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from the pc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Robolectric's TelecomManager.endCall ends nothing and keeps no record; this one notes the hang-up. */
    @Implements(TelecomManager.class)
    public static class HangUpRecorder extends ShadowTelecomManager {
        /**
         * Static and never reset here, so it stays true once any endCall has run.
         */
        static boolean ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended = true;
            return true;
        }
    }
}

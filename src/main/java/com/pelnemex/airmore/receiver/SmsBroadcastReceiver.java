/*
 * Tracks the outcome of SMS messages sent for the web client and reports each result to it as a
 * MessageSent message. onReceive hands the intent to a worker pool. For the sent action a failure
 * writes a failed row to the SMS provider and reports at once, while success stores the record in
 * pendingSms and schedules a 25-second timeout on the main-thread handler. A delivery broadcast
 * then writes a failed or sent row and reports if the record is still pending. sendSentResultToWeb
 * looks for a matching row among the five newest messages, sends either that row or a plain
 * true/false, and removes the record, so the first of delivery or timeout to report wins.
 */
package com.pelnemex.airmore.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.text.TextUtils;

import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.hash.HashUtils;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.iJetty.handlers.WebMessageQueue;
import com.pelnemex.airmore.iJetty.json.SmsJson;
import com.phone.data.model.SmsEntry;
import com.c.d.contacts.SmsDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsBroadcastReceiver extends BroadcastReceiver
{
    private final String logTag = "SmsBroadcastReceiver";
    /**
     * Keyed by the UniqueID extra; an entry lives from a successful send until its result is
     * reported.
     */
    private static Map<String, SmsRecord> pendingSms = new HashMap<String, SmsRecord>();
    /**
     * Milliseconds to wait for a delivery broadcast before a pending message is reported with
     * successed false.
     */
    private static int timeoutDelay = 25000;
    private static final Handler handler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message message)
        {
            // what 1 marks a timeout, the only kind of message scheduleTimeout posts.
            if (message.what == 1)
            {
                SmsBroadcastReceiver.SmsRecord record = (SmsBroadcastReceiver.SmsRecord) message.obj;
                // If the delivery broadcast already reported, the record was removed and the
                // timeout does nothing.
                if (SmsBroadcastReceiver.pendingSms.containsKey(record.uniqueId))
                {
                    SmsBroadcastReceiver.sendSentResultToWeb(record.uniqueId, record, false);
                }
            }
        }
    };

    /**
     * 修改短信状态变为已发送状态
     */
    public void onReceive(final Context context, final Intent intent)
    {
        Logger.debug(logTag, "onReceive");

        //先拿到uniqueId,记录到队列中,开始延时25s判断
        TaskExecutor.getPool(logTag).execute(new Runnable()
        {
            // The provider reads and writes in handleSmsIntent run on this worker thread, off the
            // broadcast thread.
            public void run()
            {
                handleSmsIntent(context, intent);
            }
        });
    }

    private void handleSmsIntent(Context context, Intent intent)
    {
        String action = intent.getAction();
        String uniqueId = intent.getStringExtra("UniqueID");
        String number = intent.getStringExtra("Number");
        String content = intent.getStringExtra("Content");
        long sendTime = intent.getLongExtra("SendTime", 0L);

        Logger.debug(logTag, "action : " + action + ", uniqueId : " + uniqueId + ", number : " + number);
        // All three extras are needed to build the record and later to match it against provider
        // rows.
        if (uniqueId == null || number == null || content == null)
        {
            return;
        }

        SmsBroadcastReceiver.SmsRecord sentRecord = new SmsBroadcastReceiver.SmsRecord();
        sentRecord.uniqueId = uniqueId;
        sentRecord.number = number;
        sentRecord.content = content;
        sentRecord.sendTime = sendTime;
        // The hash is stored once here and compared against each candidate row's body hash in
        // sendSentResultToWeb.
        sentRecord.contentHash = HashUtils.hash(content);

        if ("com.pelnemex.airmore.SENT_SMS_ACTION".equals(action))
        {
            // -1 is the only result code treated as success; any other code counts as a send
            // failure.
            if (getResultCode() != -1)
            {
                Logger.info("sendSMS 短信发送失败:" + getResultCode());
                writeFailedSms(context, number, content);
                sendSentResultToWeb(uniqueId, sentRecord, false);
            }
            else
            {
                Logger.info("sendSMS 短信成功发送");

                // The report now waits for the delivery broadcast or the 25-second timeout,
                // whichever comes first.
                pendingSms.put(sentRecord.uniqueId, sentRecord);
                scheduleTimeout(sentRecord);
            }
        }
        else if ("com.pelnemex.airmore.DELIVERED_SMS_ACTION".equals(action))
        {
            if (getResultCode() != -1)
            {
                Logger.info("sendSMS 对方接收失败:" + getResultCode());

                writeFailedSms(context, number, content);

                // Reports only while the record is pending, so a delivery arriving after the
                // timeout reported is written to the provider but not sent to the web client.
                if (pendingSms.containsKey(sentRecord.uniqueId))
                {
                    sendSentResultToWeb(uniqueId, sentRecord, false);
                }
            }
            else
            {
                Logger.info("sendSMS 对方接收成功");
                writeSentSms(context, number, content);

                if (pendingSms.containsKey(sentRecord.uniqueId))
                {
                    sendSentResultToWeb(uniqueId, sentRecord, true);
                }
            }
        }
    }

    private Uri writeFailedSms(Context context, String sendTo, String text)
    {
        Uri insertedUri = null;
        try
        {
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, sendTo);
            values.put(Telephony.Sms.BODY, text);
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.DATE, time);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // On API 23 and up the row gets thread id 0 here, while writeSentSms resolves a
                // real thread for sent messages.
                values.put(Telephony.Sms.THREAD_ID, 0);
            }

            insertedUri = context.getContentResolver().insert(Uri.parse("content://sms/"), values);
            Logger.info("writeFailedSMS insert result: " + insertedUri);
        }
        catch (Exception e)
        {
            Logger.error("writeFailedSMS Exception : " + e.toString());
        }

        return insertedUri;
    }

    private Uri writeSentSms(Context context, String sendTo, String text)
    {
        Uri insertedUri = null;
        try
        {
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, sendTo);
            values.put(Telephony.Sms.BODY, text);
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.DATE, time);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    //associate the sms to thread_id
                    long threadId = Telephony.Threads.getOrCreateThreadId(context, sendTo);
                    values.put(Telephony.Sms.THREAD_ID, threadId);
                    Logger.debug(logTag, "getOrCreateThreadId : " + threadId);
                }
                catch (Exception ex)
                {
                    Logger.error(ex, "getOrCreateThreadId ex:");
                }
            }

            //判断短信是否已经存在
            SmsDao smsDao = new SmsDao(context);
            // Skips the insert when the newest sent row has the same address and body and is under
            // 10 seconds old, e.g. dated 4 seconds ago, so the provider is not given a second
            // copy; null is then returned.
            List<SmsEntry> smsList = smsDao.listByType(Telephony.Sms.MESSAGE_TYPE_SENT, 1);
            if (smsList != null && smsList.size() > 0)
            {
                SmsEntry smsEntry = smsList.get(0);
                if (!TextUtils.isEmpty(sendTo) && sendTo.equals(smsEntry.address)
                        && !TextUtils.isEmpty(text) && text.equals(smsEntry.body))
                {
                    long current = System.currentTimeMillis();
                    if (smsEntry.date > current - 10000)
                    {
                        Logger.info("writeSentSMS msg already exist: " + smsEntry.id);
                        return null;
                    }
                }
            }

            insertedUri = context.getContentResolver().insert(Uri.parse("content://sms/"), values);
            Logger.info("writeSentSMS insert result: " + insertedUri);
        }
        catch (Exception e)
        {
            Logger.error("writeSentSMS Exception : " + e.toString());
        }

        return insertedUri;
    }

    private static void sendSentResultToWeb(String uniqueId, SmsRecord record, boolean successed)
    {
        SmsEntry finded = null;

        Context context = AirMoreApp.getContext();
        SmsDao smsDao = new SmsDao(context);
        // Only the five newest rows are searched; a match needs the same number, a date not before
        // sendTime, the same body hash, and a sent or failed type.
        List<SmsEntry> list = smsDao.listRecent(5);
        if (list != null)
        {
            for (SmsEntry smsEntry : list)
            {
                if (smsEntry.address != null && smsEntry.address.equals(record.number))
                    if (smsEntry.date >= record.sendTime)
                        if (record.contentHash.equals(HashUtils.hash(smsEntry.body)))
                            if (smsEntry.type == Telephony.Sms.MESSAGE_TYPE_SENT || smsEntry.type == Telephony.Sms.MESSAGE_TYPE_FAILED)
                            {
                                finded = smsEntry;
                                break;
                            }
            }
        }

        JSONObject notify = new JSONObject();
        try
        {
            notify.put("ID", uniqueId);
            notify.put("Name", "MessageSent");
            // With a matching row the web client gets the full message JSON; otherwise only the
            // boolean outcome.
            if (finded != null)
            {
                notify.put("Msg", SmsJson.messageToJson(finded));
            }
            else
            {
                notify.put("Msg", successed);
            }

        }
        catch (JSONException e2)
        {
            e2.printStackTrace();
        }

        Logger.info("sendSentSmsResultToWeb addMessage");
        WebMessageQueue.getInstance().addMessage(notify.toString());

        // Removing the record stops the other path, timeout or delivery, from reporting the same
        // id again.
        pendingSms.remove(uniqueId);
    }

    private static void scheduleTimeout(SmsRecord record)
    {
        Message message = Message.obtain();
        message.what = 1;
        message.obj = record;
        // The record travels in message.obj, so the handler can check pendingSms and report it
        // without a separate lookup.
        handler.sendMessageDelayed(message, timeoutDelay);
    }

    public static class SmsRecord
    {
        public String uniqueId;
        public String number;
        public String content;
        public String contentHash;
        public long sendTime;
    }
}

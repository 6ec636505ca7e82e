/*
 * Serves a phone's contacts, contact groups, SMS threads and messages, call log and clipboard
 * history to HTTP clients through static handlers that each take a servlet request and response.
 * Most handlers read the body with RequestBodyReader, parse it as a JSON array or object, apply
 * each entry through a provider or DAO built on the application context, and answer through
 * HttpResponses.sendText. Handlers that change data usually reply with a JSON list of the entries
 * that took effect. Read-only handlers skip the body and return JSON built by the converter
 * classes. Each handler catches JSONException (clipboardGetList catches any Exception) and only
 * logs it, so on that path no reply is written here.
 */
package com.pelnemex.airmore.iJetty.handlers;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.pelnemex.common.FileNameUtils;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.hash.HashUtils;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.clipboard.ClipboardHistory;
import com.pelnemex.airmore.device.DeviceUtils;
import com.pelnemex.airmore.iJetty.json.CallHistoryConverter;
import com.pelnemex.airmore.iJetty.json.ContactConverter;
import com.pelnemex.airmore.iJetty.json.SmsJson;
import com.pelnemex.airmore.message.MessageItem;
import com.pelnemex.airmore.receiver.SmsBroadcastReceiver;
import com.app.core.model.Contact;
import com.app.data.bean.ContactGroup;
import com.phone.data.model.SmsEntry;
import com.c.d.contacts.CallLogProvider;
import com.c.d.contacts.ContactGroupProvider;
import com.c.d.contacts.RawContactDataStore;
import com.c.d.contacts.SmsDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each handler builds its own provider, DAO or store per call, so nothing is cached between
 * requests; the only state that outlives a call is the SMS request-code counter.
 */
public class ApiRequestHandlers {

    /**
     * Tag passed to the Logger.debug and Logger.info calls below; the error logs use the handler
     * name instead.
     */
    private static String TAG = "ProcessMsgHttpRequest";

    /**
     * Shared by every messageSend call in the process; incrementAndGet gives each queued SMS a
     * fresh request code starting at 1, so its PendingIntents are not matched to an earlier
     * message's, and FLAG_UPDATE_CURRENT does not overwrite that message's extras.
     */
    private static final AtomicInteger sSmsRequestCode = new AtomicInteger(0);

    /**
     * Returns the whole group list as built by ContactConverter; the request body is never read.
     */
    public static void contactGroupGetList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            HttpResponses.sendText(response, ContactConverter.getGroupListJson());
        } catch (JSONException e) {
            Logger.error(e, "ContactGroupGetList ex");
        }
    }

    /**
     * Body is a JSON array of objects; each with a GroupName creates one group, and the reply
     * lists the groups as read back from the provider.
     */
    public static void contactAddGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONArray addGroupHintArray = new JSONArray();
            String result = RequestBodyReader.readBody(request);
            JSONArray body = new JSONArray(result);
            ContactGroupProvider provider = new ContactGroupProvider(AirMoreApp.getContext());
            int size = body.length();
            for (int i = 0; i < size; i++) {
                JSONObject groupObject = body.getJSONObject(i);
                // The ternary gives a non-empty string exactly when the key exists, so only
                // entries lacking GroupName are skipped; a present but empty name still goes on to
                // insert.
                if (TextUtils.isEmpty(groupObject.has("GroupName") ? "name" : "")) {
                    continue;
                }
                ContactGroup condition = new ContactGroup();
                condition.title = groupObject.getString("GroupName");
                // The value returned by insert2 goes straight to queryByUri, so the reply
                // describes the group as the provider returns it rather than echoing the request.
                ContactGroup resultGroup = provider.queryByUri(provider.insert2(condition));
                JSONObject resultGroupObj = ContactConverter.groupToJson(resultGroup);
                // Null conversions are left out, so the reply can hold fewer entries than the
                // request.
                if (resultGroupObj != null) {
                    addGroupHintArray.put(resultGroupObj);
                }
            }
            HttpResponses.sendText(response, addGroupHintArray.toString());
        } catch (JSONException e) {
            Logger.error(e, "ContactAddGroup ex");
        }
    }

    /**
     * Renames groups: each entry needs ID and GroupName, and the reply echoes the request's id and
     * name for every row the provider reports as updated.
     */
    public static void contactUpdateGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONArray updateGroupHintArray = new JSONArray();
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            ContactGroupProvider provider = new ContactGroupProvider(AirMoreApp.getContext());
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                // Only key presence is checked here; an empty ID is caught by the numeric check
                // below.
                if (TextUtils.isEmpty(object.has("ID") ? "id" : "") || TextUtils.isEmpty(object.has("GroupName") ? "name" : "")) {
                    continue;
                }

                ContactGroup condition = new ContactGroup();
                String idStr = object.getString("ID");
                // A non-numeric ID skips the entry, so Long.valueOf never meets text it would
                // reject with NumberFormatException, which the JSONException handler does not
                // catch.
                if (!FileNameUtils.isNumeric(idStr)) {
                    continue;
                }
                condition.id = Long.valueOf(idStr);
                condition.title = object.getString("GroupName");
                int rs = provider.updateGroup(condition);
                if (rs > 0) {
                    // The converted condition holds only the id and title from the request, not a
                    // fresh read from the provider.
                    updateGroupHintArray.put(ContactConverter.groupToJson(condition));
                }
            }
            HttpResponses.sendText(response, updateGroupHintArray.toString());
        } catch (JSONException e) {
            Logger.error(e, "ContactUpdateGroup ex");
        }
    }

    /**
     * Deletes groups by ID and echoes back each request entry whose delete removed at least one
     * row.
     */
    public static void contactDeleteGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONArray deleteGroupHintArray = new JSONArray();
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            ContactGroupProvider provider = new ContactGroupProvider(AirMoreApp.getContext());
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                if (TextUtils.isEmpty(object.has("ID") ? "id" : "")) {
                    continue;
                }

                ContactGroup condition = new ContactGroup();
                // There is no numeric check here: getLong throws JSONException for a value it
                // cannot convert, which leaves the loop for the catch, so no reply is written even
                // though earlier groups were already deleted.
                condition.id = object.getLong("ID");
                int rs = provider.deleteGroup(condition);
                if (rs > 0) {
                    deleteGroupHintArray.put(object);
                }
            }
            HttpResponses.sendText(response, deleteGroupHintArray.toString());
        } catch (JSONException e) {
            Logger.error(e, "ContactDeleteGroup ex");
        }
    }

    /**
     * Returns the full contact list as built by ContactConverter; the body is not read.
     */
    public static void contactGetList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String result = ContactConverter.getContactListJson();
            HttpResponses.sendText(response, result);
        } catch (JSONException e) {
            Logger.error(e, "ContactGetList ex");
        }
    }

    /**
     * Creates contacts from a JSON array; the reply holds the new contacts as re-queried by raw
     * contact id, or "[]" when parseContacts returns null.
     */
    public static void contactAdd(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONArray rspData = new JSONArray();
            String reqData = RequestBodyReader.readBody(request);
            Logger.debug(TAG, "ContactAdd reqData length:" + (reqData == null ? "null" : reqData.length()));
            JSONArray contactArray = new JSONArray(reqData);
            List<Contact> contacts = ContactConverter.parseContacts(contactArray);
            if (contacts != null) {
                Logger.debug(TAG, "ContactAdd contacts size:" + contacts.size());
                RawContactDataStore dataStore = new RawContactDataStore(AirMoreApp.getContext());
                // insertContacts returns the raw ids of the rows it created; these feed
                // queryByRawIds so the reply reflects stored data, not the request.
                List<String> addedRawContactIds = dataStore.insertContacts(contacts);
                Logger.debug(TAG, "ContactAdd addedRawContactIds size:" + addedRawContactIds.size());
                List<Contact> addedContactList = dataStore.queryByRawIds(addedRawContactIds.toArray(new String[addedRawContactIds.size()]));
                rspData = ContactConverter.contactsToJson(addedContactList);
                Logger.debug(TAG, "ContactAdd addedContactList size:" + (addedContactList == null ? "null" : addedContactList.size()));
            }
            HttpResponses.sendText(response, rspData.toString());
        } catch (JSONException e) {
            Logger.error(e, "ContactAdd ex");
        }
    }

    /**
     * Updates contacts parsed from a JSON array and replies with the updated ones re-read from the
     * store, or "[]" when parsing yields null.
     */
    public static void contactUpdate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONArray updateContactHintArray = new JSONArray();
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            List<Contact> contactList = ContactConverter.parseContacts(array);
            if (contactList != null) {
                RawContactDataStore dataStore = new RawContactDataStore(AirMoreApp.getContext());
                List<String> updateIdArray = new ArrayList<>();
                for (Contact contact : contactList) {
                    int count = dataStore.updateContact(contact);
                    if (count > 0) {
                        // Only contacts whose update touched at least one row are collected; their
                        // rawContactId, taken from the parsed request, drives the read-back.
                        updateIdArray.add(contact.rawContactId);
                    }
                }
                List<Contact> updateContactList = dataStore.queryByRawIds(updateIdArray.toArray(new String[updateIdArray.size()]));
                updateContactHintArray = ContactConverter.contactsToJson(updateContactList);
            }

            HttpResponses.sendText(response, updateContactHintArray.toString());
        } catch (JSONException e) {
            Logger.error(e, "ContactUpdate ex");
        }
    }

    /**
     * Deletes contacts by RawContactId. The reply echoes the whole request body when at least one
     * row was removed and "[]" otherwise, so it never shows which ids failed.
     */
    public static void contactDeleteMul(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String rspData = "[]";
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            RawContactDataStore dataStore = new RawContactDataStore(AirMoreApp.getContext());
            List<String> deleteRawIdList = new ArrayList<>();
            int size = array.length();
            int nSize = 0;
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries without RawContactId add no id but still count toward the batch
                // positions below.
                if (object.has("RawContactId")) {
                    String rawId = object.getString("RawContactId");
                    deleteRawIdList.add(rawId);
                }

                // Deletes in batches of up to 100 ids
                if (i % 100 == 0 || i == size - 1) {
                    // Flushes fall at i = 0, 100, 200 and the last index, so 250 entries give
                    // batches of 1, 100, 100 and 49 ids; a batch whose entries all lack
                    // RawContactId reaches deleteByRawIds as an empty array.
                    int nResult = dataStore.deleteByRawIds(deleteRawIdList.toArray(new String[deleteRawIdList.size()]));
                    if (nResult > 0) {
                        nSize += nResult;
                    }
                    // Clearing after each flush keeps an id from being sent in two batches.
                    deleteRawIdList.clear();
                }
            }
            if (nSize > 0) {
                rspData = body;
            }

            HttpResponses.sendText(response, rspData);
        } catch (JSONException e) {
            Logger.error(e, "ContactDeleteMul ex");
        }
    }

    /**
     * Dials the number in Phone directly through ACTION_CALL; replies "true" once the intent is
     * issued and "false" when Phone is missing or empty.
     */
    public static void callMake(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String rspBody = "false";
            String body = RequestBodyReader.readBody(request);
            JSONObject object = new JSONObject(body);
            if (object.has("Phone")) {
                String phoneNum = object.getString("Phone");
                if (!TextUtils.isEmpty(phoneNum)) {
                    // Set before startActivity, so "true" means the call intent was sent, not that
                    // the call connected.
                    rspBody = "true";
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                    // Needed because the application context is not an Activity; Android requires
                    // this flag to start an activity from such a context.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AirMoreApp.getContext().startActivity(callIntent);
                }
            }

            HttpResponses.sendText(response, rspBody);
        } catch (JSONException e) {
            Logger.error(e, "CallMake ex");
        }
    }

    /**
     * An empty body returns every thread; otherwise Start and Limit page the list, and optInt
     * gives 0 for a missing key, so a body of {} asks for start 0, limit 0.
     */
    public static void messageGetLatest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String rspBody = "";
            String body = RequestBodyReader.readBody(request);
            if (TextUtils.isEmpty(body)) {
                rspBody = SmsJson.threadListJson();
            } else {
                JSONObject object = new JSONObject(body);
                int start = object.optInt("Start");
                int limit = object.optInt("Limit");
                rspBody = SmsJson.pagedThreadListJson(start, limit);
            }
            HttpResponses.sendText(response, rspBody);
        } catch (JSONException e) {
            Logger.error(e, "MessageGetLatest ex");
        }
    }

    /**
     * Returns the messages of one thread named by ID, paged when both Start and Limit are given.
     */
    public static void messageGetList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String rspBody = null;
            int start = 0;
            int limit = 0;
            String body = RequestBodyReader.readBody(request);
            JSONObject object = new JSONObject(body);
            if (object.has("ID")) {
                String id = object.getString("ID");
                // When splitId yields exactly two parts the first is used, the same part
                // messageDeleteMulByThread treats as the thread id; any other result keeps the ID
                // as sent.
                String[] strings = SmsJson.splitId(id);
                if (strings != null && strings.length == 2) {
                    id = strings[0];
                }

                // Both keys are required for paging; one without the other falls back to the whole
                // thread.
                if (object.has("Start") && object.has("Limit")) {
                    start = object.optInt("Start");
                    limit = object.optInt("Limit");
                    rspBody = SmsJson.pagedMessagesJson(id, start, limit);
                } else {
                    rspBody = SmsJson.messagesByThreadJson(id);
                }
            }
            // Without an ID, rspBody is still null when handed to sendText.
            HttpResponses.sendText(response, rspBody);
        } catch (JSONException e) {
            Logger.error(e, "MessageGetList ex");
        }
    }

    /**
     * Deletes single messages whose ID splits into two parts, using the second part as the message
     * id.
     */
    public static void messageDeleteMul(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            SmsDao smsDao = new SmsDao(AirMoreApp.getContext());
            List<String> idArray = new ArrayList<>();
            JSONArray deleteArray = new JSONArray();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                if (TextUtils.isEmpty(object.has("ID") ? "id" : "")) {
                    continue;
                }
                String id = object.getString("ID");
                String[] strings = SmsJson.splitId(id);
                if (strings != null && strings.length == 2) {
                    // IDs that do not split into exactly two parts are neither deleted nor echoed.
                    idArray.add(strings[1]);
                    deleteArray.put(object);
                }
            }

            String rspData = "[]";
            // Runs once for all collected ids, even when none were collected.
            int count = smsDao.deleteMessages(idArray.toArray(new String[idArray.size()]));
            // A positive count echoes every accepted entry, not only those the store actually
            // removed.
            if (count > 0) {
                rspData = deleteArray.toString();
            }

            HttpResponses.sendText(response, rspData);
        } catch (JSONException e) {
            Logger.error(e, "MessageDeleteMul ex");
        }
    }

    /**
     * Deletes whole threads; each ThreadID is split the same way and its first part is the id
     * passed to deleteThreads.
     */
    public static void messageDeleteMulByThread(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            SmsDao smsDao = new SmsDao(AirMoreApp.getContext());
            List<String> idArray = new ArrayList<>();
            JSONArray deleteArray = new JSONArray();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                if (TextUtils.isEmpty(object.has("ThreadID") ? "id" : "")) {
                    continue;
                }
                String id = object.getString("ThreadID");
                String[] strings = SmsJson.splitId(id);
                if (strings != null && strings.length == 2) {
                    idArray.add(strings[0]);
                    deleteArray.put(object);
                }
            }

            String rspData = "[]";
            // The reply follows the same rule as messageDeleteMul: all accepted entries when the
            // count is positive, otherwise "[]".
            int count = smsDao.deleteThreads(idArray.toArray(new String[idArray.size()]));
            if (count > 0) {
                rspData = deleteArray.toString();
            }

            HttpResponses.sendText(response, rspData);
        } catch (JSONException e) {
            Logger.error(e, "MessageDeleteMulByThread ex");
        }
    }

    /**
     * Queues SMS for each complete entry and replies "0" when the SIM is not ready or no entry
     * qualifies, "2" once at least one message is handed to SmsManager; send and delivery results
     * come back later to SmsBroadcastReceiver.
     */
    public static void messageSend(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if (!DeviceUtils.isSimReady()) {
                Logger.info(TAG, "MessageSend isCanUseSim is false");
                HttpResponses.sendText(response, "0");
                return;
            }

            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            String number = null;
            String content = null;
            String uniqueId = null;
            // Keyed by number: a later entry for the same number replaces an earlier one
            Map<String, SmsBroadcastReceiver.SmsRecord> send = new HashMap<>();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.has("Phone")) {
                    number = object.getString("Phone");
                } else {
                    number = null;
                }
                if (object.has("Content")) {
                    content = object.getString("Content");
                } else {
                    content = null;
                }
                if (object.has("UniqueID")) {
                    uniqueId = object.getString("UniqueID");
                } else {
                    uniqueId = null;
                }

                // Phone, Content and UniqueID must all be non-empty; an entry missing any of them
                // is dropped silently.
                if (TextUtils.isEmpty(number) || TextUtils.isEmpty(content) || TextUtils.isEmpty(uniqueId)) {
                    continue;
                }
                SmsBroadcastReceiver.SmsRecord record = new SmsBroadcastReceiver.SmsRecord();
                record.uniqueId = uniqueId;
                record.number = number;
                record.content = content;
                // The hash is stored on the record only; it is not put into the intent extras
                // below.
                record.contentHash = HashUtils.hash(content);
                send.put(number, record);
            }

            int requestCode = 0;
            SmsManager smsManager = SmsManager.getDefault();
            // number here is whatever the last parsed entry held, possibly null, not necessarily a
            // number that is sent.
            Logger.debug(TAG, "SmsManager: " + smsManager + ", number: " + number);
            // HashMap iteration order is unspecified, so messages go out in no fixed relation to
            // the request order.
            Iterator<Map.Entry<String, SmsBroadcastReceiver.SmsRecord>> iterator = send.entrySet().iterator();
            while (iterator.hasNext()) {
                // One code per message; the sent and delivered intents share it but carry
                // different actions, so they stay separate PendingIntents.
                requestCode = sSmsRequestCode.incrementAndGet();
                Map.Entry<String, SmsBroadcastReceiver.SmsRecord> entry = iterator.next();
                String num = entry.getKey();
                SmsBroadcastReceiver.SmsRecord r = entry.getValue();
                // sendTime is taken when the message is queued and travels in both intents as
                // SendTime.
                r.sendTime = System.currentTimeMillis();

                Intent sentIntent = new Intent("com.pelnemex.airmore.SENT_SMS_ACTION");
                sentIntent.setClass(AirMoreApp.getContext(), SmsBroadcastReceiver.class);
                sentIntent.putExtra("UniqueID", r.uniqueId);
                sentIntent.putExtra("Number", r.number);
                sentIntent.putExtra("Content", r.content);
                sentIntent.putExtra("SendTime", r.sendTime);
                // Number, content and send time ride in the extras, so the receiver can tell which
                // message a result belongs to without other lookups.
                PendingIntent sentPI = PendingIntent.getBroadcast(AirMoreApp.getContext(),
                        requestCode, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent deliveredIntent = new Intent("com.pelnemex.airmore.DELIVERED_SMS_ACTION");
                deliveredIntent.setClass(AirMoreApp.getContext(), SmsBroadcastReceiver.class);
                deliveredIntent.putExtra("UniqueID", r.uniqueId);
                deliveredIntent.putExtra("Number", r.number);
                deliveredIntent.putExtra("Content", r.content);
                deliveredIntent.putExtra("SendTime", r.sendTime);
                PendingIntent deliverPI = PendingIntent.getBroadcast(AirMoreApp.getContext(),
                        requestCode, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // divideMessage splits the text by the carrier's single-SMS length; one part means
                // a plain send is enough.
                ArrayList<String> parts = smsManager.divideMessage(r.content);
                if (parts.size() > 1) {
                    // Too long for a single SMS: send as a multipart message
                    Logger.info(TAG, "sendMultipartTextMessage: " + num);
                    ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                    ArrayList<PendingIntent> deliverIntents = new ArrayList<>();
                    // Each list holds a single PendingIntent for the whole multipart message, not
                    // one per part.
                    sentIntents.add(sentPI);
                    deliverIntents.add(deliverPI);

                    smsManager.sendMultipartTextMessage(num, null, parts, sentIntents, deliverIntents);
                } else {
                    Logger.info(TAG, "sendTextMessage: " + num);
                    smsManager.sendTextMessage(num, null, r.content, sentPI, deliverPI);
                }
            }

            // The reply counts only messages handed to SmsManager, not whether they were sent.
            HttpResponses.sendText(response, send.size() > 0 ? "2" : "0");
        } catch (JSONException e) {
            Logger.error(e, "MessageSend ex");
        }
    }

    /**
     * Writes a message straight into the SMS store without sending it; missing Content or Phone
     * become "" through optString, MsgType defaults to 1, and the date is the current time.
     */
    public static void messageAdd(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String requestBody = RequestBodyReader.readBody(request);
            JSONObject object = new JSONObject(requestBody);
            SmsDao smsDao = new SmsDao(AirMoreApp.getContext());
            SmsEntry entry = new SmsEntry();
            entry.body = object.optString("Content");
            entry.address = object.optString("Phone");
            entry.date = System.currentTimeMillis();
            entry.type = object.optInt("MsgType", 1);
            Uri uri = smsDao.insertMessage(entry);
            // When the insert yields no Uri nothing is written to the response.
            if (uri != null) {
                String rspBody = SmsJson.messageToJson(smsDao.findByUri(uri)).toString();
                HttpResponses.sendText(response, rspBody);
            }
        } catch (JSONException e) {
            Logger.error(e, "MessageAdd ex");
        }
    }

    /**
     * Returns the call log as built by CallHistoryConverter; the body is not read.
     */
    public static void callHistoryGetList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            HttpResponses.sendText(response, CallHistoryConverter.getCallHistoryJson());
        } catch (JSONException e) {
            Logger.error(e, "CallHistoryGetList ex");
        }
    }

    /**
     * Body is an object whose Data array lists call-log entries; a missing Data array gives a "[]"
     * reply.
     */
    public static void callHistoryDeleteMul(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String body = RequestBodyReader.readBody(request);
            JSONObject object = new JSONObject(body);
            JSONArray data = object.optJSONArray("Data");
            JSONArray deleteArray = new JSONArray();
            CallLogProvider provider = new CallLogProvider(AirMoreApp.getContext());
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // optString gives "" when ID is absent, which is still passed to deleteById; each
                // item is echoed only if its own delete removed a row.
                if (provider.deleteById(item.optString("ID")) > 0) {
                    deleteArray.put(item);
                }
            }

            HttpResponses.sendText(response, deleteArray.toString());
        } catch (JSONException e) {
            Logger.error(e, "CallHistoryDeleteMul ex");
        }
    }

    /**
     * Catches any Exception, not just JSONException, so a failure in toJson also ends with only a
     * log entry.
     */
    public static void clipboardGetList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            List<MessageItem> messages = ClipboardHistory.getInstance().getItems();

            JSONArray array = new JSONArray();
            for (MessageItem msg : messages) {
                array.put(msg.toJson());
            }

            HttpResponses.sendText(response, array.toString());
        } catch (Exception e) {
            Logger.error(e, "ClipboardGetList ex");
        }
    }

    /**
     * Adds clipboard items from a JSON array; entries that fromJson rejects with null are skipped.
     */
    public static void clipboardAdd(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            JSONArray rspReq = new JSONArray();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                MessageItem messageItem = MessageItem.fromJson(object);
                if (messageItem != null) {
                    ClipboardHistory.getInstance().addReceived(messageItem);
                    // The reply uses the parsed item's own serialization, not the raw request
                    // object.
                    rspReq.put(messageItem.toJson());
                }
            }

            HttpResponses.sendText(response, rspReq.toString());
        } catch (JSONException e) {
            Logger.error(e, "ClipboardAdd ex");
        }
    }

    /**
     * Removes the given clipboard items; on success listeners are notified and the request body is
     * echoed, otherwise "[]".
     */
    public static void clipboardDeleteMul(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String rspStr = "[]";
            String body = RequestBodyReader.readBody(request);
            JSONArray array = new JSONArray(body);
            List<MessageItem> sources = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                MessageItem item = MessageItem.fromJson(object);
                // Unlike clipboardAdd, a null from fromJson is added to the list as is.
                sources.add(item);
            }
            boolean result = ClipboardHistory.getInstance().removeItems(sources);
            if (result) {
                // Listeners are notified only when removeItems reports a change.
                ClipboardHistory.getInstance().notifyListener(null);
                rspStr = body;
            }

            HttpResponses.sendText(response, rspStr);
        } catch (JSONException e) {
            Logger.error(e, "ClipboardDeleteMul ex");
        }
    }
}

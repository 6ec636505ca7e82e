/*
 * Watches the SMS content provider and forwards newly received messages to the web message queue
 * as "MessageRecived" JSON events. Each change callback moves its work onto the
 * "SmsContentObserver" pool. The URI variant loads the changed row directly, while the variant
 * without a URI scans the five most recent messages for a received one dated within the last 3
 * seconds. Both share a static lastNotifyTime, send at most one message per 3-second window, and
 * stamp the time before sending. A sent event carries the message JSON, plus the contact name and
 * photo when the sender's address matches a contact.
 */
package com.pelnemex.airmore.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.pelnemex.common.FileNameUtils;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.date.DateFormatter;
import com.pelnemex.common.log.Logger;
import com.pelnemex.imageutil.BitmapUtil;
import com.pelnemex.airmore.iJetty.handlers.WebMessageQueue;
import com.pelnemex.airmore.iJetty.json.SmsJson;
import com.phone.data.model.SmsEntry;
import com.phone.data.contact.ContactLookup;
import com.c.d.contacts.SmsDao;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * SMS内容监听器
 */
public class SmsObserver extends ContentObserver {

    /**
     * Static, so the 3-second window is shared by every instance. It starts at class-load time, so
     * changes in the first 3 seconds after that are dropped.
     */
    private static long lastNotifyTime = System.currentTimeMillis();
    private Context context;

    public SmsObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        Logger.debug("SmsContentObserver", "register time: " + DateFormatter.formatDateTime(System.currentTimeMillis()));
    }

    @Override
    public void onChange(final boolean selfChange) {
        // Runs the provider query on the pool instead of on the callback's handler thread.
        TaskExecutor.getPool("SmsContentObserver").execute(new Runnable() {
            @Override
            public void run() {
                handleSelfChange(selfChange);
            }
        });
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        TaskExecutor.getPool("SmsContentObserver").execute(new Runnable() {
            @Override
            public void run() {
                handleUriChange(selfChange, uri);
            }
        });
    }

    // 用于处理系统短信数据库变更，不知道哪个uri改变了。
    // 短信类型 1 -- 接收
    private void handleSelfChange(boolean selfChange) {
        Logger.debug("SmsContentObserver", "onChange(boolean selfChange): "
                + DateFormatter.formatDateTime(System.currentTimeMillis()));

        SmsDao dao = new SmsDao(context);
        List<SmsEntry> list = dao.listRecent(5);
        SmsEntry entry = null;
        long currentTime = System.currentTimeMillis();
        if (list != null) {
            // The throttle is checked only when the query returned a list, and before that list is
            // scanned.
            if (isRecentlyNotified(currentTime)) {
                return;
            }
            for (SmsEntry sms : list) {
                Logger.debug("SmsContentObserver", "DATE: " + sms.date);
                // Example: at now = 10000, a type-1 message dated 8000 qualifies (8000 > 7000) and
                // one dated 6500 does not. The first qualifying entry in listRecent's order is
                // sent.
                if (sms.date > currentTime - 3000 && sms.type == 1) {
                    entry = sms;
                    break;
                }
            }
        }
        if (entry != null) {
            lastNotifyTime = currentTime;
            sendReceivedSms(entry);
        }
    }

    private void handleUriChange(boolean selfChange, Uri uri) {
        Logger.debug("SmsContentObserver", "onChange(selfChange,uri): "
                + DateFormatter.formatDateTime(System.currentTimeMillis()));

        if (uri == null) {
            return;
        }

        String uriStr = uri.toString();
        Logger.debug("SmsContentObserver", "Current uri : " + uriStr);

        if (uriStr.startsWith("content://sms/") && uriStr.split("content://sms/").length > 1) {
            String path = uriStr.split("content://sms/")[1];
            Logger.debug("SmsContentObserver", "Current path : " + path);
            if (FileNameUtils.isNumeric(path) || uriStr.startsWith("content://sms/inbox")) {
                long currentTime = System.currentTimeMillis();
                if (isRecentlyNotified(currentTime)) {
                    return;
                }

                SmsDao dao = new SmsDao(context);
                SmsEntry smsModel = null;
                // If findByUri throws, the path is retried as a row id through listByIds. If that
                // also fails, the change is only logged.
                try {
                    //第一种获取数据方法
                    smsModel = dao.findByUri(uri);
                } catch (Exception e) {
                    Logger.error("SmsContentObserver", "getSmsByUrl Exception -> " + e.getLocalizedMessage());
                    try {
                        //第二种获取数据方法
                        List<SmsEntry> smsModels = dao.listByIds(new String[]{path});
                        if (smsModels != null && smsModels.size() > 0) {
                            smsModel = smsModels.get(0);
                        }
                    } catch (Exception e2) {
                        Logger.error("SmsContentObserver", "getSmsById Exception -> " + e2.getLocalizedMessage());
                    }
                }

                if (smsModel != null) {
                    Logger.debug("SmsContentObserver", "Current smsModel : " + smsModel.toString());
                    // Only type 1, marked above as received, is sent and stamps lastNotifyTime.
                    // Every other type, including unlisted ones, is ignored and leaves the window
                    // open.
                    switch (smsModel.type) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            break;
                        case 1:
                            lastNotifyTime = currentTime;
                            sendReceivedSms(smsModel);
                            break;
                        case 5:
                        case 6:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Checks whether the web page has already been notified in the past 3 seconds.
     *
     * @param currentTime current time
     * @return true if notified already
     */
    private boolean isRecentlyNotified(long currentTime) {
        // Example: last send at 10000 and a change at 12500 gives 2500 < 3000, so the change is
        // skipped; at 13000 it passes.
        if (currentTime - lastNotifyTime < 3 * 1000) {
            return true;
        }

        Logger.debug("SmsContentObserver", "currentTime: " + currentTime);
        return false;
    }

    /**
     * Send received SMS to web
     *
     * @param smsModel SMS data
     */
    private void sendReceivedSms(SmsEntry smsModel) {
        if (smsModel != null) {
            JSONObject json = null;
            try {
                JSONObject msg = SmsJson.messageToJson(smsModel);
                ContactLookup.ContactInfo contactInfo = ContactLookup.lookup(context, smsModel.address);
                String photoBase64 = null;
                String portrait = null;
                // Without a matching contact, ShowName and Portrait are left out. With a contact
                // but no photo, Portrait is put as null, which org.json treats as removing that
                // key.
                if (contactInfo != null) {
                    photoBase64 = ContactLookup.loadPhoto(context, contactInfo.photoId);
                    if (!TextUtils.isEmpty(photoBase64)) {
                        portrait = BitmapUtil.toPngDataUri(photoBase64);
                    }
                    msg.put("ShowName", contactInfo.name);
                    msg.put("Portrait", portrait);
                }

                json = new JSONObject();
                // Each event gets a fresh random UUID as its ID.
                json.put("ID", UUID.randomUUID());
                json.put("Name", "MessageRecived");
                json.put("Msg", msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(e, "sendReceivedSmsToWeb ex:");
            }

            Logger.debug("SmsContentObserver", "sendReceivedSmsToWeb addMessage");
            if (json != null) {
                WebMessageQueue.getInstance().addMessage(json.toString());
            }
        }
    }

}

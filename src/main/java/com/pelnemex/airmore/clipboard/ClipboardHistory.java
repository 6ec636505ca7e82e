/*
 * Keeps a newest-first history of up to 20 clipboard texts, saved through CacheUtils under one
 * cache file, and reports each new or refreshed entry to a MessageListener and to the web message
 * queue. Once startMonitoring has fetched the system ClipboardManager, clip-change callbacks run
 * checkClipboard. It reads the first clip item as trimmed text and skips text that is unchanged or
 * tagged "LABEL_RECEIVE". Otherwise it moves an existing entry from this device to the top, or
 * inserts a new one. addReceived takes entries arriving from elsewhere, replaces any matching
 * entry, and writes the content to the clipboard under that label, so the local monitor does not
 * record it again. Every change to the list is saved to the cache straight away.
 */
package com.pelnemex.airmore.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelnemex.common.FileNameUtils;
import com.pelnemex.common.log.Logger;
import com.pelnemex.common.cache.CacheUtils;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.iJetty.handlers.WebMessageQueue;
import com.pelnemex.airmore.iJetty.json.NotificationJson;
import com.pelnemex.airmore.message.MessageItem;
import com.pelnemex.airmore.message.MessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ClipboardHistory {
    private Context context;
    private String tag = "ClipBoardManager";
    /**
     * Ordered newest first: addItem inserts at index 0, and a refresh re-sorts by descending time.
     * getItems hands out this same list, not a copy.
     */
    private List<MessageItem> items = new ArrayList<MessageItem>();
    private final String cacheFileName = "ClipboardList.cache";
    /**
     * Applied in addItem: with 20 entries, adding one more drops the entry at the end, which is
     * the oldest.
     */
    private final int maxSize = 20;
    /**
     * Last trimmed clipboard text seen. checkClipboard ignores a change whose text equals it, so
     * copying identical text again is not recorded twice in a row.
     */
    private String lastText;
    private ClipboardManager clipboardManager;
    // change listener
    private MessageListener changeListener;

    /**
     * Runs once, on the first getInstance call, through the holder class. It reads the cached list
     * and sets context, which every later method uses.
     */
    private ClipboardHistory() {
        loadHistory();
    }

    public static ClipboardHistory getInstance() {
        return InstanceHolder.instance;
    }

    private void loadHistory() {
        context = AirMoreApp.getContext();
        List<MessageItem> cache = CacheUtils.loadList(context, cacheFileName);
        if (cache != null && cache.size() > 0) {
            items.addAll(cache);
        }
    }

    public List<MessageItem> getItems() {
        return items;
    }

    /**
     * Writes the whole list to the cache file; the boolean is whatever CacheUtils.saveList
     * returns.
     */
    public boolean saveHistory() {
        return CacheUtils.saveList(context, items, cacheFileName);
    }

    /**
     * Adds at the head, trims from the tail down to maxSize, then saves. A null item leaves the
     * list untouched and returns false.
     */
    private boolean addItem(MessageItem item) {
        if (items != null && item != null) {
            items.add(0, item);
            while (items.size() > maxSize) {
                items.remove(items.size() - 1);
            }
            return this.saveHistory();
        } else {
            return false;
        }
    }

    /**
     * Saves only when at least one element was actually removed (matched by equals); returns false
     * otherwise, including when nothing matched.
     */
    public boolean removeItems(List<MessageItem> removeList) {
        if (items != null && removeList != null) {
            if (items.removeAll(removeList)) {
                return this.saveHistory();
            }
        }
        return false;
    }

    public boolean removeItem(MessageItem msg) {
        if (items != null && msg != null) {
            if (items.remove(msg)) {
                return saveHistory();
            }
        }
        return false;
    }

    /**
     * Must run before readClipboardText, copyText or stopMonitoring, because it is what assigns
     * clipboardManager. Seeding lastText with the current clip keeps text already on the clipboard
     * at start from being recorded as new.
     */
    public void startMonitoring() {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        lastText = readClipboardText();
        if (hasClipChangedListenerSupport()) {
            clipboardManager.addPrimaryClipChangedListener(primaryClipListener);
        } else {
            new Thread(new Runnable() {
                private boolean running = true;

                @Override
                public void run() {
                    while (running) {
                        try {
                            checkClipboard();
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            running = false;
                            Logger.error(e, tag + " onPrimaryClipChanged 4.3");
                        }
                    }
                }

            }).start();
        }
    }

    /**
     * Unregisters the callback added by startMonitoring; it relies on clipboardManager having been
     * set there.
     */
    public void stopMonitoring() {
        if (hasClipChangedListenerSupport()) {
            clipboardManager.removePrimaryClipChangedListener(primaryClipListener);
        }
    }


    /**
     * Replaces the primary clip with plain text under the given label. With the label
     * "LABEL_RECEIVE", the resulting change is skipped by checkClipboard.
     */
    public void copyText(String label, String text) {
        ClipData newText = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(newText);
    }

    private ClipboardManager.OnPrimaryClipChangedListener primaryClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

        @Override
        public void onPrimaryClipChanged() {
            try {
                // Exceptions are caught and logged, so a failure reading one clip does not
                // propagate into the clipboard service callback.
                checkClipboard();
            } catch (Exception e) {
                Logger.error(e, tag + " onPrimaryClipChanged");
            }
        }
    };

    // check clipboard for new data
    private void checkClipboard() {
        String text = readClipboardText();
        String label = readClipboardLabel();
        // text is null when there is no clip or no text. lastText is updated before the label
        // test, so a received text also becomes the new baseline.
        if (text != null && !text.equals(lastText)) {
            lastText = text;
            if (label != null && label.equals("LABEL_RECEIVE")) {
                return;
            }

            MessageItem message = null;
            String model = Build.MODEL; //it is local

            // There is no break: with several matches the last one in the list, which is the
            // oldest, wins.
            for (MessageItem item : items) {
                if (model.equals(item.getDeviceName())
                        && text.equals(item.getContent())) { // same device and content
                    message = item;
                }
            }
            if (message != null) {
                // if a duplicate item is found
                // bring its date to top and refresh the notification
                message.setTime(System.currentTimeMillis()); // set new date
                // Example: times 300, 200, 100 with the match at 100. It gets the current time and
                // this sort moves it to the head, giving now, 300, 200.
                Collections.sort(items, timeComparator);
                saveHistory();
            } else {
                // it's a new item, save it to list
                message = new MessageItem();
                message.setId(NotificationJson.randomId());
                message.setTime(System.currentTimeMillis());
                message.setContent(text);
                message.setDeviceName(Build.MODEL);  //it is local
                this.addItem(message);
            }
            // Both paths end here, so a refreshed duplicate is reported exactly like a new entry.
            notifyListener(message);
            //for web
            notifyWeb(message);
        }
    }

    /**
     * A missing id is first filled with a random one, so the id comparison never sees null. An old
     * entry matches by the same id, or by the same content and device name after
     * FileNameUtils.toSafeString, with the content trimmed. The match is removed and the incoming
     * message is inserted at the head, so the list is saved twice.
     */
    public void addReceived(MessageItem message) {
        if (message != null) {
            if (TextUtils.isEmpty(message.getId())) {
                message.setId(NotificationJson.randomId());
            }

            String msg = FileNameUtils.toSafeString(message.getContent()).trim();
            String deviceName = FileNameUtils.toSafeString(message.getDeviceName());

            MessageItem tmp = null;
            for (MessageItem msgItem : items) {
                if (message.getId().equals(msgItem.getId())
                        || (msg.equals(msgItem.getContent())
                        && deviceName.equals(msgItem.getDeviceName()))) {
                    tmp = msgItem;
                }
            }
            if (tmp != null) {
                removeItem(tmp);
            }
            this.addItem(message);
            // Because of this label, checkClipboard sets lastText but neither records this copy
            // nor sends it to the web.
            copyText("LABEL_RECEIVE", message.getContent());
            notifyListener(message);
        }
    }

    public void notifyListener(MessageItem message) {
        if (changeListener != null) {
            changeListener.onMessage(message);
        }
    }

    //for web
    private void notifyWeb(MessageItem notification) {
        // Wraps the entry as ID, Name "ClipboardNotify" and Msg for the web queue. A failure is
        // only logged at debug level, and the entry is then not sent.
        try {
            JSONObject json = new JSONObject();
            json.put("ID", notification.getId());
            json.put("Name", "ClipboardNotify");
            json.put("Msg", notification.toJson());
            WebMessageQueue.getInstance().addMessage(json.toString());
        } catch (Exception e) {
            Logger.debug(tag + " notifyMsg");
        }
    }

    /**
     * Orders by time descending: the later entry compares as smaller, and equal times compare as
     * 0.
     */
    private Comparator<MessageItem> timeComparator = new Comparator<MessageItem>() {
        @Override
        public int compare(MessageItem message1, MessageItem message2) {
            return compareByTime(message1, message2);
        }

        public int compareByTime(MessageItem message1, MessageItem message2) {

            if (message1.getTime() > message2.getTime()) {
                return -1;
            } else {
                if (message1.getTime() < message2.getTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }

        }
    };

    /**
     * Uses only the first clip item, coerced to text with coerceToText and then trimmed. Returns
     * null when there is no clip, no item or no text.
     */
    public String readClipboardText() {
        if (clipboardManager.hasPrimaryClip()) {
            ClipData cd = clipboardManager.getPrimaryClip();
            if (cd.getItemCount() > 0) {
                ClipData.Item item = cd.getItemAt(0);
                CharSequence clipText = item.coerceToText(context);
                if (clipText != null)
                    return clipText.toString().trim();
            }
        }
        return null;
    }

    /**
     * Label of the primary clip's description, or null when there is no clip, no description or no
     * label.
     */
    private String readClipboardLabel() {
        if (clipboardManager.hasPrimaryClip()) {
            ClipData data = clipboardManager.getPrimaryClip();
            ClipDescription description = data.getDescription();
            if (description != null) {
                CharSequence label = description.getLabel();
                if (label != null)
                    return label.toString();
            }
        }
        return null;
    }

    private static class InstanceHolder {
        public static final ClipboardHistory instance = new ClipboardHistory();
    }

    private boolean hasClipChangedListenerSupport() {
        return true;
    }

}

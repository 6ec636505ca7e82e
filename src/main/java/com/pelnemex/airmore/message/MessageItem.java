/*
 * Holds one message (ID, send time, content and origin name) as a serializable bean. toJson and
 * fromJson convert it to and from a JSONObject under the keys ID, Time, Content and OriginName, so
 * the two methods round-trip the same four fields.
 */
package com.pelnemex.airmore.message;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 功能：单条数据实体类
 */

public class MessageItem implements Serializable {
    /**
     * Identity of the message; equals compares only this field, and only while it is non-null.
     */
    private String messageId;
    private long time;
    private String content;
    private String originName;

    public MessageItem() {

    }

    public void setId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * 消息ID
     */
    public String getId() {
        return messageId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * 消息发送时间
     */
    public long getTime() {
        return time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 消息内容
     */
    public String getContent() {
        return content;
    }

    public void setDeviceName(String originName) {
        this.originName = originName;
    }

    /**
     * 来源名称
     */
    public String getDeviceName() {
        return originName;
    }


    /**
     * Any exception from put is swallowed, so the result may hold only the fields written before
     * the failure; with org.json a null field leaves its key out.
     */
    public JSONObject toJson() {
        JSONObject js = new JSONObject();
        try {
            js.put("ID", messageId);
            js.put("Time", time);
            js.put("Content", content);
            js.put("OriginName", originName);
        } catch (Exception localException) {

        }
        return js;
    }

    /**
     * A null input gives null; missing keys become defaults through optString and optLong, with 0
     * for Time.
     */
    public static MessageItem fromJson(JSONObject js) {
        if (js != null) {
            MessageItem item = new MessageItem();
            item.setId(js.optString("ID"));
            item.setTime(js.optLong("Time"));
            item.setContent(js.optString("Content"));
            item.setDeviceName(js.optString("OriginName"));
            return item;
        }
        return null;

    }

    /**
     * 只比较消息ID不一致，即最终判定为不相等
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MessageItem) {
            MessageItem tmp = (MessageItem) o;
            // With a null messageId the check falls back to Object.equals, so two items with null
            // IDs are equal only if they are the same instance.
            if ((messageId != null) && (tmp != null)) {
                return messageId.equals(tmp.messageId);
            }
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "id:" + messageId + "\ntime:" + time + "\ncontent:" + content +
                "\norigin:" + originName;
    }
}

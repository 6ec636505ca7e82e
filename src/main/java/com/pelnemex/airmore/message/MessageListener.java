package com.pelnemex.airmore.message;

/**
 * 功能：收取收取短信回调
 */

public abstract interface MessageListener {
    /**
     * 消息回调
     *
     * @param item 单条消息数据实体类
     */
    void onMessage(MessageItem item);
}

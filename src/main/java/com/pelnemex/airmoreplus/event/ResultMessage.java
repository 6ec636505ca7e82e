/*
 * Pairs an integer result code with an untyped payload object; both fields are public and mutable.
 */
package com.pelnemex.airmoreplus.event;

public class ResultMessage {
    public int code;
    public Object payload;

    public ResultMessage(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}

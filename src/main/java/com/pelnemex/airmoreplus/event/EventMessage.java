/*
 * Pairs an integer event code with an untyped payload object.
 */
package com.pelnemex.airmoreplus.event;

public class EventMessage {
    public int code;
    public Object payload;

    public EventMessage(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}

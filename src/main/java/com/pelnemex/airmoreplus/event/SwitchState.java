/*
 * Holds a single public on/off flag, which is false until set.
 */
package com.pelnemex.airmoreplus.event;

public class SwitchState {
    public boolean enabled;
}

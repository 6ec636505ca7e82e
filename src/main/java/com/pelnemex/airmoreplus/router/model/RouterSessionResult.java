/*
 * Holds a parsed login reply; sessionMgr carries the reply's r_session value.
 */
package com.pelnemex.airmoreplus.router.model;

public class RouterSessionResult {
    public String id;
    public String error;
    public String sessionMgr;
}

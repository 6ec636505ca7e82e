/*
 * One network from a router scan list. RouterJson fills every field except pwd, and the connect
 * request sends its separate key argument rather than pwd.
 */
package com.pelnemex.airmoreplus.router.model;

public class WifiScanItem {
    public String ssid;
    public String channel;
    public String security;
    public String signal;
    public String bssid;
    public String pwd;

    @Override
    public String toString() {
        // Prints each field as key=value on its own line, with null shown as "null".
        return "ssid=" + this.ssid + "\n" + "channel" + "=" + this.channel + "\n" + "security" + "=" + this.security + "\n" + "signal" + "=" + this.signal + "\n" + "bssid" + "=" + this.bssid + "\n" + "pwd" + "=" + this.pwd;
    }
}

/*
 * Holds the router's own Wi-Fi settings as parsed by RouterJson.parseWifiInfo. The int fields are
 * 0 when the reply omits them, and toString prints every field on its own line.
 */
package com.pelnemex.airmoreplus.router.model;

public class WifiInfo2 {
    public String id;
    public int sw;
    public String ssid;
    public String password;
    public int authMode;
    public int hide;
    public int channel;
    public String country;
    public int ht;

    @Override
    public String toString() {
        return "id=" + this.id + "\n" + "sw" + "=" + this.sw + "\n" + "ssid" + "=" + this.ssid + "\n" + "password" + "=" + this.password + "\n" + "authMode" + "=" + this.authMode + "\n" + "hide" + "=" + this.hide + "\n" + "channel" + "=" + this.channel + "\n" + "country" + "=" + this.country + "\n" + "ht" + "=" + this.ht;
    }
}

/*
 * Holds WAN details parsed from a router_wan_info reply by RouterJson.parseWanInfo, using the
 * reply's field names.
 */
package com.pelnemex.airmoreplus.router.model;

public class WanInfo {
    public String apcliSsid;
    public String error;
    public String id;
    public String ip;
    public String mac;
    public String subnetMask;
    public int type;

    @Override
    public String toString() {
        // One key=value per line; id and error are not included.
        return "apcli_ssid=" + this.apcliSsid + "\n" + "ip" + "=" + this.ip + "\n" + "mac" + "=" + this.mac + "\n" + "subnetMask" + "=" + this.subnetMask + "\n" + "type" + "=" + this.type;
    }
}

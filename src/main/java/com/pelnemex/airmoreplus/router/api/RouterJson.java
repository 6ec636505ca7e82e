/*
 * Builds and parses the JSON messages exchanged with the router's CGI endpoint, one builder and
 * parser per call type. Each request is an object with id, method and params, plus r_session for
 * every method except router_login; parseSessionResponse reads that session value from a login
 * reply. Parsers read fields with org.json opt methods, so a missing field becomes an empty string
 * or 0. They return null for empty or malformed input. The last six methods forward to earlier
 * ones under the names the caller uses.
 */
package com.pelnemex.airmoreplus.router.api;

import android.text.TextUtils;

import com.pelnemex.airmoreplus.router.model.RouterIntResult;
import com.pelnemex.airmoreplus.router.model.RouterSessionResult;
import com.pelnemex.airmoreplus.router.model.WanInfo;
import com.pelnemex.airmoreplus.router.model.WifiInfo2;
import com.pelnemex.airmoreplus.router.model.WifiScanItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouterJson {
    /**
     * Credentials go inside params and no r_session is sent. JSONObject.put drops a key whose
     * value is null, so a null username or password is simply omitted.
     */
    public static String buildLoginRequest(String id, String username, String password) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("username", username);
            jSONObject.put("password", password);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("id", id);
            jSONObject2.put("method", "router_login");
            jSONObject2.put("params", jSONObject);
            return jSONObject2.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RouterSessionResult parseSessionResponse(String json) {
        // An error reply still yields an object, with error holding its text. sessionMgr stays
        // null when result is absent, and is empty when result lacks r_session.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            RouterSessionResult routerSessionResult = new RouterSessionResult();
            JSONObject jSONObject = new JSONObject(json);
            routerSessionResult.id = jSONObject.optString("id");
            routerSessionResult.error = jSONObject.optString("error");
            JSONObject optJSONObject = jSONObject.optJSONObject("result");
            if (optJSONObject != null) {
                routerSessionResult.sessionMgr = optJSONObject.optString("r_session");
            }
            return routerSessionResult;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildWifiInfoRequest(String id, String session) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", id);
            jSONObject.put("r_session", session);
            jSONObject.put("method", "router_wifi_info");
            jSONObject.put("params", new JSONObject());
            return jSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static WifiInfo2 parseWifiInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Created before parsing, so a reply without result returns it with only id set and
        // numeric fields at 0; the reply's error field is not read.
        WifiInfo2 wifiInfo = new WifiInfo2();
        try {
            JSONObject jSONObject = new JSONObject(json);
            wifiInfo.id = jSONObject.optString("id");
            JSONObject optJSONObject = jSONObject.optJSONObject("result");
            if (optJSONObject != null) {
                wifiInfo.sw = optJSONObject.optInt("sw");
                wifiInfo.ssid = optJSONObject.optString("ssid");
                wifiInfo.password = optJSONObject.optString("password");
                wifiInfo.authMode = optJSONObject.optInt("authMode");
                wifiInfo.hide = optJSONObject.optInt("hide");
                wifiInfo.channel = optJSONObject.optInt("channel");
                wifiInfo.country = optJSONObject.optString("country");
                wifiInfo.ht = optJSONObject.optInt("ht");
            }
            return wifiInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildWifiSettingRequest(String id, String session, String ssid, String password) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("ssid", ssid);
            jSONObject.put("password", password);
            // Open network (0) when either ssid or password is empty, otherwise 2; hide, channel
            // and ht are always sent as 0.
            int authMode = (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) ? 0 : 2;
            jSONObject.put("authMode", authMode);
            jSONObject.put("hide", 0);
            jSONObject.put("channel", 0);
            jSONObject.put("ht", 0);
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("id", id);
            jSONObject2.put("method", "router_wifi_setting");
            jSONObject2.put("r_session", session);
            jSONObject2.put("params", jSONObject);
            return jSONObject2.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RouterIntResult parseIntResponse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            RouterIntResult routerIntResult = new RouterIntResult();
            JSONObject jSONObject = new JSONObject(json);
            routerIntResult.id = jSONObject.optString("id");
            routerIntResult.error = jSONObject.optString("error");
            // A missing or non-numeric result reads as 0, so this field alone cannot tell it apart
            // from a real 0.
            routerIntResult.result = jSONObject.optInt("result");
            return routerIntResult;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildApClientScanRequest(String id, String session) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", id);
            jSONObject.put("r_session", session);
            jSONObject.put("method", "router_apclient_scanning");
            jSONObject.put("params", new JSONObject());
            return jSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for empty input, bad JSON or a reply without a result object. A result that has
     * no scanlist array gives an empty list instead.
     */
    public static List<WifiScanItem> parseScanList(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject optJSONObject = new JSONObject(json).optJSONObject("result");
            if (optJSONObject != null) {
                ArrayList arrayList = new ArrayList();
                JSONArray optJSONArray = optJSONObject.optJSONArray("scanlist");
                if (optJSONArray != null) {
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        // getJSONObject throws if an element is not an object, which ends the
                        // whole parse with null rather than skipping that entry.
                        JSONObject jSONObject = optJSONArray.getJSONObject(i);
                        if (jSONObject != null) {
                            WifiScanItem wifiScanItem = new WifiScanItem();
                            wifiScanItem.ssid = jSONObject.optString("ssid");
                            // channel and signal stay strings; optString turns a numeric value
                            // into its text form.
                            wifiScanItem.channel = jSONObject.optString("channel");
                            wifiScanItem.security = jSONObject.optString("security");
                            wifiScanItem.signal = jSONObject.optString("signal");
                            wifiScanItem.bssid = jSONObject.optString("bssid");
                            arrayList.add(wifiScanItem);
                        }
                    }
                }
                return arrayList;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildApClientSettingRequest(String id, String session, WifiScanItem wifiScanItem, String key) {
        try {
            JSONObject jSONObject = new JSONObject();
            if (wifiScanItem == null) {
                // A null item sends action -1 with every other field set to the same literal text.
                // Otherwise action 1 carries the chosen network's fields and the key.
                jSONObject.put("action", -1);
                jSONObject.put("ssid", "<null>");
                jSONObject.put("key", "<null>");
                jSONObject.put("channel", "<null>");
                jSONObject.put("security", "<null>");
                jSONObject.put("bssid", "<null>");
            } else {
                jSONObject.put("action", 1);
                jSONObject.put("ssid", wifiScanItem.ssid);
                // The key argument is sent, not wifiScanItem.pwd; a null key drops the field from
                // params.
                jSONObject.put("key", key);
                jSONObject.put("channel", wifiScanItem.channel);
                jSONObject.put("security", wifiScanItem.security);
                jSONObject.put("bssid", wifiScanItem.bssid);
            }
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("id", id);
            jSONObject2.put("method", "router_apclient_setting");
            jSONObject2.put("r_session", session);
            jSONObject2.put("params", jSONObject);
            return jSONObject2.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildWanInfoRequest(String id, String session) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", id);
            jSONObject.put("r_session", session);
            jSONObject.put("method", "router_wan_info");
            jSONObject.put("params", new JSONObject());
            return jSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static WanInfo parseWanInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Same pattern as parseSessionResponse: id and error come from the top level and the rest
        // from result, with type 0 when it is absent.
        try {
            WanInfo wanInfo = new WanInfo();
            JSONObject jSONObject = new JSONObject(json);
            wanInfo.id = jSONObject.optString("id");
            wanInfo.error = jSONObject.optString("error");
            JSONObject optJSONObject = jSONObject.optJSONObject("result");
            if (optJSONObject != null) {
                wanInfo.apcliSsid = optJSONObject.optString("apcli_ssid");
                wanInfo.ip = optJSONObject.optString("ip");
                wanInfo.mac = optJSONObject.optString("mac");
                wanInfo.subnetMask = optJSONObject.optString("subnetMask");
                wanInfo.type = optJSONObject.optInt("type");
            }
            return wanInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /* The calls above under the names ConnInternetActivity uses. */

    public static RouterSessionResult parseSessionResult(String json) {
        return parseSessionResponse(json);
    }

    public static String buildScanRequest(String id, String session) {
        return buildApClientScanRequest(id, session);
    }

    public static List<WifiScanItem> parseWifiList(String json) {
        return parseScanList(json);
    }

    public static String buildConnectRequest(String id, String session, WifiScanItem wifiScanItem, String key) {
        return buildApClientSettingRequest(id, session, wifiScanItem, key);
    }

    public static RouterIntResult parseIntResult(String json) {
        return parseIntResponse(json);
    }

    public static String buildConnectedWifiRequest(String id, String session) {
        // Sends router_wan_info; parseWanInfo reads the fields of the matching reply.
        return buildWanInfoRequest(id, session);
    }
}

// Stand-in for the storage device's router API (http://192.168.169.1/kimax.cgi), a device a run
// can't have: a small HTTP server on 127.0.0.1 that answers the JSON calls the app posts from its
// own state. router_login checks the pair it was started with and hands out a session; the other
// calls need that session: router_wifi_info / router_wifi_setting read and change the device's
// own Wi-Fi, router_apclient_scanning lists the networks it was started with,
// router_apclient_setting joins one of them (its key must match unless it is open; action -1
// leaves it) and router_wan_info tells which one is joined. Runs point RouterConfig at it with
// the system property "router.url" (getUrl()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RouterServer {

    /** Result code of a setting the router took. */
    public static final int OK = 101;
    /** Result code of a refused setting (unknown network, wrong key). */
    public static final int REFUSED = 102;

    private static class Network {
        final String ssid;
        final String security;
        final String key;
        final String bssid;

        Network(String ssid, String security, String key, String bssid) {
            this.ssid = ssid;
            this.security = security;
            this.key = key;
            this.bssid = bssid;
        }
    }

    private final String username;
    private final String password;
    private final List<Network> networks = new ArrayList<>();
    private String session;
    private String uplink = "";
    private String wifiSsid = "AirMore-Device";
    private String wifiPassword = "";
    private HttpServer server;

    /** A router whose login takes this one pair. */
    public RouterServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** A network the router sees; security "NONE" for an open one (its key is then ignored). */
    public RouterServer addNetwork(String ssid, String security, String key) {
        networks.add(new Network(ssid, security, key, String.format("02:00:00:00:00:%02x", networks.size() + 1)));
        return this;
    }

    public RouterServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kimax.cgi", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply;
                try {
                    reply = answer(new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"))).toString();
                } catch (JSONException e) {
                    reply = "{\"error\":\"bad request\"}";
                }
                byte[] body = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/kimax.cgi";
    }

    public void stop() {
        server.stop(0);
    }

    /** The SSID the router's uplink has joined, "" when none. */
    public synchronized String getUplink() {
        return uplink;
    }

    public synchronized String getWifiSsid() {
        return wifiSsid;
    }

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    private synchronized JSONObject answer(JSONObject request) throws JSONException {
        String method = request.optString("method");
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        JSONObject reply = new JSONObject();
        reply.put("id", request.optString("id"));
        if ("router_login".equals(method)) {
            if (username.equals(params.optString("username")) && password.equals(params.optString("password"))) {
                session = UUID.randomUUID().toString();
                reply.put("result", new JSONObject().put("r_session", session));
            } else {
                reply.put("error", "302");
            }
            return reply;
        }
        if (session == null || !session.equals(request.optString("r_session"))) {
            return reply.put("error", "302");
        }
        if ("router_wifi_info".equals(method)) {
            reply.put("result", new JSONObject().put("sw", 1).put("ssid", wifiSsid).put("password", wifiPassword)
                    .put("authMode", wifiPassword.isEmpty() ? 0 : 2).put("hide", 0).put("channel", 6)
                    .put("country", "US").put("ht", 0));
        } else if ("router_wifi_setting".equals(method)) {
            wifiSsid = params.optString("ssid");
            wifiPassword = params.optString("password");
            reply.put("result", OK);
        } else if ("router_apclient_scanning".equals(method)) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < networks.size(); i++) {
                Network n = networks.get(i);
                list.put(new JSONObject().put("ssid", n.ssid).put("channel", String.valueOf(i + 1))
                        .put("security", n.security).put("signal", String.valueOf(90 - 10 * i)).put("bssid", n.bssid));
            }
            reply.put("result", new JSONObject().put("scanlist", list));
        } else if ("router_apclient_setting".equals(method)) {
            reply.put("result", setUplink(params));
        } else if ("router_wan_info".equals(method)) {
            reply.put("result", new JSONObject().put("apcli_ssid", uplink).put("ip", "").put("mac", "02:00:00:00:01:00")
                    .put("subnetMask", "").put("type", uplink.isEmpty() ? 0 : 1));
        } else {
            reply.put("error", "unknown method");
        }
        return reply;
    }

    private int setUplink(JSONObject params) {
        if (params.optInt("action") == -1) {
            uplink = "";
            return OK;
        }
        for (Network n : networks) {
            if (n.ssid.equals(params.optString("ssid"))) {
                if (!"NONE".equalsIgnoreCase(n.security) && !n.key.equals(params.optString("key"))) {
                    return REFUSED;
                }
                uplink = n.ssid;
                return OK;
            }
        }
        return REFUSED;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

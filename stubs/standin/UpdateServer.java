// Stand-in for the update server (support.vendor.example/api/client), which a run can't reach:
// a small HTTP server on 127.0.0.1. A post with a "version" form field older than the version it
// was started with is answered with the update XML (version, APK url, change log); any other is
// answered with the server's empty reply {"state":"0","msg":""}. GET /download/<name> serves the
// APK file. Runs point UpdateChecker at it with the system property "update.url" (getUrl()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class UpdateServer {

    private final String latestVersion;
    private final File apk;
    private HttpServer server;

    public UpdateServer(String latestVersion, File apk) {
        this.latestVersion = latestVersion;
        this.apk = apk;
    }

    public UpdateServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/client", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String version = formField(new String(readAll(exchange.getRequestBody()), "UTF-8"), "version");
                if (version != null && compare(latestVersion, version) > 0) {
                    send(exchange, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>"
                            + "<version>" + latestVersion + "</version>"
                            + "<url>" + baseUrl() + "/download/" + apk.getName() + "</url>"
                            + "<fullupdate>1</fullupdate><installtype>0</installtype>"
                            + "<changelog><item lang=\"en\">Version " + latestVersion + "</item></changelog>"
                            + "</update>").getBytes("UTF-8"));
                } else {
                    send(exchange, "application/json", "{\"state\":\"0\",\"msg\":\"\"}".getBytes("UTF-8"));
                }
            }
        });
        server.createContext("/download/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                FileInputStream in = new FileInputStream(apk);
                try {
                    send(exchange, "application/vnd.android.package-archive", readAll(in));
                } finally {
                    in.close();
                }
            }
        });
        server.start();
        return this;
    }

    public String getUrl() {
        return baseUrl() + "/api/client";
    }

    public void stop() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Dotted versions part by part, e.g. 1.3.10 is newer than 1.3.7.
     */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p - q;
            }
        }
        return 0;
    }

    static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Stand-in for the QR connect relay (the wss server a scanned code names), which a run can't
// reach: a Jetty 8 websocket server over TLS (a throw-away self-signed key made with the JDK's
// keytool) on 127.0.0.1. The phone sends {"Key":"DevScanQRImage","Value":{"ID":<code>,"Data":
// <device info>}}; the relay keeps the device info under the code's token (the text after its last
// ':'), where the PC side takes it with takeDeviceInfo. A run scans "Pelnemex:127.0.0.1:<port>:
// <token>" with getPort().
package standin;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RelayServer {
    private static final String STORE_PASSWORD = "relay-standin";

    private final Map<String, JSONObject> deviceInfos = new HashMap<>();
    private Server server;
    private SslSelectChannelConnector connector;

    public RelayServer start() throws Exception {
        File keyStore = makeKeyStore();
        connector = new SslSelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        connector.getSslContextFactory().setKeyStorePath(keyStore.getAbsolutePath());
        connector.getSslContextFactory().setKeyStorePassword(STORE_PASSWORD);
        connector.getSslContextFactory().setKeyManagerPassword(STORE_PASSWORD);
        connector.getSslContextFactory().setIncludeProtocols("TLSv1.2");
        server = new Server();
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
                return new WebSocket.OnTextMessage() {
                    @Override
                    public void onMessage(String data) {
                        received(data);
                    }

                    @Override
                    public void onOpen(Connection connection) {
                    }

                    @Override
                    public void onClose(int closeCode, String message) {
                    }
                };
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        return this;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * The PC side: the device info the phone sent for this token, waiting up to timeoutMillis for
     * it; null if none came.
     */
    public synchronized JSONObject takeDeviceInfo(String token, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!deviceInfos.containsKey(token) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return deviceInfos.remove(token);
    }

    private synchronized void received(String data) {
        try {
            JSONObject message = new JSONObject(data);
            if ("DevScanQRImage".equals(message.optString("Key"))) {
                JSONObject value = message.getJSONObject("Value");
                String id = value.getString("ID");
                deviceInfos.put(id.substring(id.lastIndexOf(':') + 1), value.getJSONObject("Data"));
                notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("relay").toFile();
        File keyStore = new File(dir, "relay.jks");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "relay", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-storetype", "JKS", "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        if (keytool.waitFor() != 0 || !keyStore.exists()) {
            throw new IllegalStateException("keytool failed");
        }
        return keyStore;
    }
}

package com.pelnemex.airmore.iJetty.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.clipboard.RecentTextFilter;
import com.pelnemex.airmore.iJetty.server.WebService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The PC side of the API tests: starts WebService, pairs 127.0.0.1 with the QR token (as a scanned
 * code does), and sends requests while the main looper runs what the server posts to it.
 */
public abstract class ApiTestBase {

    /**
     * Gets the data of each SERVER_STARTED event. startServer waits for TRUE here and stop waits
     * for FALSE. It is static so that the static startServer can use it.
     */
    private static final BlockingQueue<Object> serverState = new LinkedBlockingQueue<>();
    private static final EventDispatcher.Listener<Object> serverListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(String taskId, Object data) {
            // Only SERVER_STARTED is kept; every other event is ignored.
            if ("SERVER_STARTED".equals(taskId)) {
                serverState.add(data);
            }
        }
    };
    private ServiceController<WebService> service;
    private WebSocketClientFactory sockets;
    private WebSocket.Connection channel;

    @Before
    public void startAndPair() throws Exception {
        service = startServer();
        // The token is marked first, as a scanned QR code would mark it. Pairing with that id is
        // then expected to answer "true".
        RecentTextFilter.getInstance().markText("qr-token");
        assertEquals("true", post("PhoneRequestAuthorization", "{\"id\":\"qr-token\"}"));
    }

    @After
    public void stop() throws Exception {
        // The factory exists only if the test opened a websocket.
        if (sockets != null) {
            sockets.stop();
        }
        service.destroy();
        // Waiting for FALSE means this server has stopped before the next test starts its own.
        assertEquals(Boolean.FALSE, serverState.poll(20, TimeUnit.SECONDS));
    }

    /** Starts WebService as Android would and waits until it serves. */
    public static ServiceController<WebService> startServer() throws Exception {
        EventDispatcher.getInstance().addListener(serverListener);
        // Cleared before the start, so a late event from an earlier server is not taken as this
        // one's.
        serverState.clear();
        ServiceController<WebService> service = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        assertEquals(Boolean.TRUE, serverState.poll(20, TimeUnit.SECONDS));
        return service;
    }

    /** POST /?Key=key with a JSON body (sent as the page's XHR sends it), answered 200; gives the body. */
    protected static String post(String key, String body) throws Exception {
        String[] answer = request("POST", "/?Key=" + key, "text/plain;charset=UTF-8", body.getBytes("UTF-8"));
        // The body is the failure message, so a wrong status shows what the server answered.
        assertEquals(answer[1], "200", answer[0]);
        return answer[1];
    }

    /** A multipart upload as the web page sends it: the JSON field, then the file. */
    protected static String upload(String key, String json, String fileName, byte[] data) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XB\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + json
                + "\r\n--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(data);
        body.write("\r\n--XB--\r\n".getBytes("UTF-8"));
        String[] answer = request("POST", "/?Key=" + key, "multipart/form-data; boundary=XB", body.toByteArray());
        assertEquals("200", answer[0]);
        return answer[1];
    }

    /**
     * Gives {status, body (ISO-8859-1, so bytes map 1:1), Content-Range}; header "Range: ..." when
     * contentType starts with "bytes=".
     */
    public static String[] request(String method, String path, String contentType, byte[] body) throws Exception {
        // The request runs on its own thread because the test thread has to keep idling the main
        // looper. The server posts work there, and the answer would never come otherwise.
        ExecutorService pc = Executors.newSingleThreadExecutor();
        try {
            return await(pc.submit(call(method, path, contentType, body)));
        } finally {
            pc.shutdownNow();
        }
    }

    /** The PC's request, to run on another thread (see {@link #request} for what it gives). */
    public static Callable<String[]> call(final String method, final String path, final String contentType,
                                          final byte[] body) {
        return new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebService.port + path).openConnection();
                c.setRequestMethod(method);
                // The 90 s read timeout matches the 90 s that await allows.
                c.setReadTimeout(90000);
                if (contentType != null) {
                    // A "bytes=..." value goes out as the Range header instead of Content-Type, so
                    // a request cannot carry both.
                    c.setRequestProperty(contentType.startsWith("bytes=") ? "Range" : "Content-Type", contentType);
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                int code = c.getResponseCode();
                // Statuses of 400 and up are read from the error stream, which can be null; the
                // loop then reads nothing and the body is "".
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                // ISO-8859-1 maps each byte to one char, so getBytes("ISO-8859-1") gives back
                // binary bodies such as zips and ranges exactly.
                return new String[]{String.valueOf(code), out.toString("ISO-8859-1"), c.getHeaderField("Content-Range")};
            }
        };
    }

    /** Opens /channel.do; what the phone pushes lands in the queue. */
    protected BlockingQueue<String> openChannel() throws Exception {
        final BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        openSocket("/channel.do", new WebSocket.OnTextMessage() {
            @Override
            public void onMessage(String data) {
                pushed.add(data);
            }

            @Override
            public void onOpen(Connection connection) {
                // channel is set only here, so sendOnChannel needs openChannel to have run first.
                channel = connection;
            }

            @Override
            public void onClose(int closeCode, String message) {
            }
        });
        return pushed;
    }

    /**
     * Sends text on /channel.do as the PC does, then a heartbeat, and waits for its answer: the phone
     * handles one socket's messages in order, so text has been handled then (pushes before it are dropped).
     */
    protected void sendOnChannel(BlockingQueue<String> pushed, String text) throws Exception {
        channel.sendMessage(text);
        // The heartbeat acts as a barrier. Its answer can only come after the text before it has
        // been handled.
        channel.sendMessage("{\"Key\":\"HeartBeat\"}");
        long end = System.currentTimeMillis() + 20000;
        // Every push polled before the heartbeat answer is consumed and lost.
        while (!"{\"Key\":\"ResponseHeartBeat\"}".equals(pushed.poll(10, TimeUnit.MILLISECONDS))) {
            assertTrue("no heartbeat answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the websocket ws://127.0.0.1:port + path with the given client (closed after the test). */
    protected void openSocket(String path, WebSocket client) throws Exception {
        // One factory per test, started on first use and stopped in stop().
        if (sockets == null) {
            sockets = new WebSocketClientFactory();
            sockets.start();
        }
        // Blocks for up to 30 s until the socket is open.
        sockets.newWebSocketClient().open(new URI("ws://127.0.0.1:" + WebService.port + path), client).get(30, TimeUnit.SECONDS);
    }

    /** The first pushed message named name, waiting while the main looper runs. */
    protected static String awaitPush(BlockingQueue<String> pushed, String name) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = pushed.poll(10, TimeUnit.MILLISECONDS);
            // Matched by the substring "Name":"<name>". Any other push polled on the way is
            // dropped.
            if (message != null && message.contains("\"Name\":\"" + name + "\"")) {
                return message;
            }
        }
        throw new AssertionError("no " + name + " pushed");
    }

    /** Waits for the PC's request while the main looper runs what the server posts to it. */
    public static <T> T await(Future<T> future) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep keeps the loop from spinning while the request is still in flight.
            Thread.sleep(5);
        }
        assertTrue("request timed out", future.isDone());
        // If the request threw, get rethrows that failure wrapped in an ExecutionException.
        return future.get();
    }
}

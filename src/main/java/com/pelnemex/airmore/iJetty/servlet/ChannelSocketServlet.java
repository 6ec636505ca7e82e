/*
 * Manages the control WebSocket connections. Each connect creates a ChannelClient and adds it to a
 * shared static list, and the client stores its Connection on open. It answers heartbeats itself
 * and passes any other text to MessageDispatcher. When a client closes it is removed, and once the
 * list is empty the session state is cleared and a WIFI_CHANGE event is dispatched.
 */
package com.pelnemex.airmore.iJetty.servlet;

import android.text.TextUtils;

import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.iJetty.handlers.MessageDispatcher;
import com.pelnemex.airmore.iJetty.handlers.TaskExecutor;
import com.pelnemex.airmore.iJetty.session.SessionState;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

public class ChannelSocketServlet extends WebSocketServlet {
    private final static String TAG = "ChannelSocketServlet";
    /**
     * 客户端列表
     */
    private static List<ChannelClient> clients = new CopyOnWriteArrayList<>();

    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest httpServletRequest, String s) {
        Logger.info(TAG, "doWebSocketConnect");
        // The client is added before onOpen has run, so until then its connection is null and
        // sendText drops messages for it.
        ChannelClient channelClient = new ChannelClient();
        clients.add(channelClient);
        return channelClient;
    }

    public class ChannelClient implements WebSocket.OnTextMessage {
        private Connection connection;

        @Override
        public void onClose(int i, String s) {
            String msg = ", msg=" + s;
            Logger.info(TAG, "onClose -> closeCode=" + i + msg + ", isForeground=" + AirMoreApp.isAppForeground());
            removeClient(this);
            // Only the last disconnect ends the session; with two clients open, closing one leaves
            // the session state intact.
            if (getClients().size() < 1) {
                notifyWifiChanged();
            }
        }

        @Override
        public void onOpen(Connection connection) {
            Logger.info(TAG, "onOpen MaxIdleTime : " + connection.getMaxIdleTime());
            this.connection = connection;
        }

        public Connection getConnection() {
            return connection;
        }

        @Override
        public void onMessage(String s) {
            // The heartbeat must match this exact text, with no extra spaces; any variation is
            // logged and dispatched like a normal message. The reply is sent through TaskExecutor
            // instead of on the calling thread.
            if ("{\"Key\":\"HeartBeat\"}".equals(s)) {
                sendAsync("{\"Key\":\"ResponseHeartBeat\"}");
                return;
            }
            Logger.info(TAG, "onMessage ：" + s);
            MessageDispatcher.dispatch(AirMoreApp.getContext(), s);
        }

        public void sendAsync(final String content) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    sendText(content);
                }
            });
        }

        /**
         * Returns without sending for empty text, a client not yet opened, or a closed connection.
         * An IOException is logged and not rethrown, so broadcast goes on to the next client.
         */
        public void sendText(String message) {
            if (TextUtils.isEmpty(message)) {
                return;
            }
            Connection connection = getConnection();
            if (connection != null) {
                try {
                    if (connection.isOpen()) {
                        connection.sendMessage(message);
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "sendMessage() exception : " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    public static List<ChannelClient> getClients() {
        return clients;
    }

    /**
     * Closes the connection if it is still open, then removes the entry. Removing a client that is
     * no longer in the list changes nothing.
     */
    public static void removeClient(ChannelClient client) {
        Logger.info(TAG, "removeClient");

        WebSocket.Connection connection = client.getConnection();
        if (connection != null && connection.isOpen()) {
            connection.close();
        }

        clients.remove(client);
    }

    public static void closeAll() {
        for (ChannelClient client : clients) {
            WebSocket.Connection connection = client.getConnection();
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        }

        clients.clear();
    }

    /**
     * wifi断开连接
     */
    public static void notifyWifiChanged() {
        SessionState.clear();
        EventDispatcher.getInstance().dispatch("WIFI_CHANGE", null);
    }

    /**
     * 所有连接发送消息
     *
     * @param body 消息内容
     */
    public static void broadcast(String body) {
        // Sends synchronously on the caller's thread, one client after another, unlike sendAsync.
        if (TextUtils.isEmpty(body)) {
            return;
        }

        for (ChannelClient client : clients) {
            client.sendText(body);
        }
    }
}

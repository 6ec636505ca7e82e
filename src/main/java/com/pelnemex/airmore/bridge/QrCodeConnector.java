/*
 * Turns a scanned QR code into a websocket address through QrCodeParser, connects with the Jetty
 * client on a TaskExecutor thread and, once the socket opens, sends a scan message built from the
 * full code. Before sending, it records the code's payload, the text after its last colon, with
 * RecentTextFilter. Replies and closes are only logged, and nothing is returned to the caller.
 */
package com.pelnemex.airmore.bridge;

import java.net.URI;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;

import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.clipboard.RecentTextFilter;
import com.pelnemex.airmore.iJetty.json.ApiResponseBuilder;

/**
 * 二维码连接：通过 websocket 发送扫码消息。
 */
public class QrCodeConnector {

    /**
     * Returns at once; all network work, including any failure, stays on the worker thread.
     */
    public static void connectInBackground(final String qrCode) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                sendQrToServer(qrCode);
            }
        });
    }

    private static void sendQrToServer(final String qrCode) {
        String url = QrCodeParser.toWebSocketUrl(qrCode);
        Logger.debug("QrCodeConnLogic", "sendQrToServer url:" + url);
        // An empty or unrecognized code produces no URL, so no connection is attempted.
        if (url == null) {
            return;
        }
        try {
            WebSocketClientFactory factory = new WebSocketClientFactory();
            WebSocketClient client = new WebSocketClient(factory);
            // The factory has to be started before the client can open a connection.
            factory.start();
            URI uri = new URI(url);
            client.open(uri, new WebSocket.OnTextMessage() {
                @Override
                public void onOpen(WebSocket.Connection connection) {
                    Logger.debug("QrCodeConnLogic", "WebSocketClient onOpen");
                    // Errors while building or sending the message are logged inside the callback,
                    // and the connection is left as it is.
                    try {
                        String data = QrCodeParser.extractPayload(qrCode);
                        RecentTextFilter.getInstance().markText(data);

                        String msg = ApiResponseBuilder.scanQrPayload(qrCode);
                        Logger.debug("QrCodeConnLogic", "send QrCode msg: " + msg);
                        connection.sendMessage(msg);
                    } catch (Exception ex) {
                        Logger.error(ex, "onOpen Exception");
                    }
                }

                @Override
                public void onClose(int closeCode, String message) {
                    Logger.debug("QrCodeConnLogic", "WebSocketClient onClose, closeCode=" + closeCode + message);
                }

                @Override
                public void onMessage(String data) {
                    Logger.debug("QrCodeConnLogic", "response QrCode msg: " + data);
                }
            });
        } catch (Exception ex) {
            Logger.error(ex, "sendQrToServer ex:");
        }
    }
}

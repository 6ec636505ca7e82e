/*
 * Runs the screen-mirroring WebSocket. Each connect adds a MirrorClient to a shared copy-on-write
 * list. On open, the client either reports that mirroring is unavailable below Lollipop or asks
 * the registered main opener to start projection. Text commands from a client restart projection,
 * change the capture size, or take a screenshot that is saved to disk on a background thread, with
 * its path announced afterwards. Replies go out through broadcastBytes as binary frames to all
 * clients, and capture stops once the last client disconnects.
 */
package com.pelnemex.airmore.iJetty.servlet;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.pelnemex.common.FileNameUtils;
import com.pelnemex.common.thread.TaskExecutor;
import com.pelnemex.common.log.Logger;
import com.pelnemex.airmore.AirMoreApp;
import com.pelnemex.airmore.bridge.BridgeRegistry;
import com.pelnemex.airmore.file.AppStorage;
import com.pelnemex.airmore.iJetty.handlers.ScreenShotServlet;
import com.pelnemex.airmore.screen.ScreenCapture;
import com.pelnemex.airmore.screen.ScreenReader;
import com.pelnemex.imageutil.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

/**
 * 屏幕图片传输
 */
public class MirrorSocketServlet extends WebSocketServlet {
    private final static String TAG = "MirrorSocketServlet";
    /**
     * 客户端列表
     */
    private static List<MirrorClient> clients = new CopyOnWriteArrayList<>();

    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest httpServletRequest, String s) {
        Logger.info(TAG, "doWebSocketConnect");
        MirrorClient channelClient = new MirrorClient();
        clients.add(channelClient);
        return channelClient;
    }

    /**
     * One instance per connection. Its state is the connection stored by onOpen and a flag that
     * allows only one pending screenshot.
     */
    public class MirrorClient implements WebSocket.OnTextMessage {
        private Connection connection;
        /**
         * True from the moment a screenshot is requested until the background save finishes and
         * its reply is broadcast; pick requests arriving meanwhile are ignored.
         */
        private boolean pickInProgress = false;

        @Override
        public void onClose(int i, String s) {
            String msg = ", msg=" + s;
            Logger.info(TAG, "onClose -> closeCode=" + i + msg + ", isForeground=" + AirMoreApp.isAppForeground());
            removeClient(this);
            if (getClients().size() < 1) {
                stopCapture();
            }
        }

        @Override
        public void onOpen(Connection connection) {
            Logger.info(TAG, "onOpen MaxIdleTime : " + connection.getMaxIdleTime());
            this.connection = connection;
            final String supportCmd = "cmd-MpSupport-Resp:";
            // Below API level 21 the reply ends in "0" and projection is not started. The reply
            // goes to every connected client, not only the new one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                broadcastText(supportCmd + "0");
                return;
            }
            startProjection();
        }

        private void startProjection() {
            BridgeRegistry.MainOpener opener = BridgeRegistry.getInstance().getMainOpener();
            // Without a registered opener nothing happens and no reply is sent.
            if (opener != null) {
                opener.open();
            }
        }

        @Override
        public void onMessage(String message) {
            Logger.info(TAG, "onMessage ：" + message);
            if (TextUtils.isEmpty(message)) {
                return;
            }

            // 刷新图片
            final String REFRESH_CMD = "cmd-Refresh-Req:";
            // 屏幕截屏并保存
            final String ScreenShotAndSave = "cmd-PickAndSave-Req:";
            // 设置图片分辨率
            final String ResolutionCmd = "cmd-Resolution-Req:";

            // Commands are matched by prefix. Refresh only reopens projection when ScreenCapture
            // reports that it is not capturing.
            if (message.startsWith(REFRESH_CMD)) {
                if (!ScreenCapture.getInstance().isCapturing()) {
                    startProjection();
                }
            } else if (message.startsWith(ResolutionCmd)) {
                // replace removes every occurrence of the prefix, leaving the requested width; a
                // non-numeric remainder is ignored.
                String resolutionStr = message.replace(ResolutionCmd, "");
                if (!FileNameUtils.isNumeric(resolutionStr)) {
                    return;
                }
                int resolution = Integer.valueOf(resolutionStr);

                // Clamps the width into 1..screenWidth and keeps the aspect ratio by multiplying
                // before dividing. On a 1080x1920 screen, "cmd-Resolution-Req:540" gives 540x960,
                // and "cmd-Resolution-Req:0" gives 1x1 after integer division.
                // ScreenReader.screenWidth must be non-zero here, since it is the divisor.
                if (resolution < 1) {
                    resolution = 1;
                } else if (resolution > ScreenReader.screenWidth) {
                    resolution = ScreenReader.screenWidth;
                }

                int resolutionHeight = ScreenReader.screenHeight * resolution / ScreenReader.screenWidth;
                ScreenCapture.getInstance().updateScreenSize(resolution, resolutionHeight);
            } else if (message.startsWith(ScreenShotAndSave)) {
                if (pickInProgress) {
                    return;
                }

                // Set before the request so that a second pick command arriving before the
                // callback is ignored.
                pickInProgress = true;
                ScreenCapture.getInstance().takeScreenshot(new ScreenCapture.ScreenshotCallback() {
                    @Override
                    public void onScreenshot(final Bitmap bitmap) {
                        // The file write runs on TaskExecutor instead of inside the screenshot
                        // callback.
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                final String cmd = "cmd-PickAndSave-Resp:";

                                if (bitmap != null) {
                                    String img = AppStorage.screenShotDir + File.separator + ScreenShotServlet.buildScreenshotFileName();
                                    // Saves at quality 100 and then recycles the bitmap, so it
                                    // must not be used after this. The reply carries the saved
                                    // path, or "0" when no bitmap arrived.
                                    BitmapUtil.saveBitmap(bitmap, img, 100);
                                    bitmap.recycle();
                                    Logger.info(TAG, "ScreenShot image save path ：" + img);
                                    broadcastText(cmd + img);
                                } else {
                                    broadcastText(cmd + "0");
                                }

                                // Cleared only after the reply is sent. If the callback never
                                // fires, the flag stays set and later pick requests from this
                                // client are ignored.
                                pickInProgress = false;
                            }
                        });
                    }
                });
            }
        }

        public Connection getConnection() {
            return connection;
        }
    }

    public static List<MirrorClient> getClients() {
        return clients;
    }

    /**
     * Closes the connection if it is still open, then removes the entry; removing a client that is
     * no longer listed changes nothing.
     */
    public static void removeClient(MirrorClient client) {
        Logger.info(TAG, "removeClient");

        WebSocket.Connection connection = client.getConnection();
        if (connection != null && connection.isOpen()) {
            connection.close();
        }

        clients.remove(client);
    }

    /**
     * Called when the last client closes; it stops capture for everyone, since ScreenCapture is a
     * single shared instance.
     */
    public static void stopCapture() {
        ScreenCapture.getInstance().stopCapture();
    }

    /**
     * 群发消息
     */
    public static void broadcastText(String body) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        // Text replies are encoded with the platform default charset, UTF-8 on Android, and sent
        // as binary frames instead of text frames.
        broadcastBytes(body.getBytes());

    }

    /**
     * 群发二进制消息
     */
    public static void broadcastBytes(byte[] body) {
        // Null or empty input sends nothing. A failed send to one client is logged, and the loop
        // moves on to the rest.
        if (body == null || body.length == 0) {
            return;
        }
        for (MirrorClient client : clients) {
            WebSocket.Connection connection = client.getConnection();
            if (connection != null) {
                try {
                    if (connection.isOpen()) {
                        connection.sendMessage(body, 0, body.length);
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "sendMessage() exception : " + e.toString());
                    e.printStackTrace();
                }
            }

        }
    }

}

/*
 * An Android service that hosts the embedded Jetty server for the web client, tracks battery level
 * and holds the session fields that AuthFilter reads. onStartCommand starts the server on a
 * background thread unless the static server is already set. The start task picks a free port from
 * 2333 upward, builds the context through ServletRegistrar, announces SERVER_STARTED through
 * EventDispatcher, then blocks in join until the server stops. onDestroy stops the server on
 * another thread, saves the session address and time to the base_info preferences and marks the
 * client disconnected. remoteAddress and lastRequestTime are static and are also written by
 * SessionState and AuthFilter.
 */
package com.pelnemex.airmore.iJetty.server;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelnemex.common.log.Logger;
import com.pelnemex.common.network.NetUtils;
import com.pelnemex.common.prefs.PrefsStore;
import com.pelnemex.airmore.bridge.BridgeRegistry;
import com.pelnemex.airmore.bridge.NotificationState;
import com.pelnemex.airmore.clipboard.EventDispatcher;
import com.pelnemex.airmore.file.BatteryInfo;
import com.pelnemex.airmore.iJetty.session.SessionState;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class WebService extends Service
{
    private static String logTag = "AMWebService";
    private static Server server = null;
    /**
     * Starting point of the port search, overwritten with the port actually bound; if 2333 and
     * 2334 are busy it becomes 2335.
     */
    public static int port = 2333;
    // address and time of the last authorized web client request
    public static String remoteAddress = "";
    /**
     * Epoch milliseconds. At 0, now minus this is far beyond AuthFilter's 12-hour window, so no
     * address passes until SessionState.save sets it.
     */
    public static long lastRequestTime = 0L;
    /**
     * ServerStartTask runs hold this lock, so within this service two start threads cannot both
     * pass the null check and build two servers.
     */
    private final Object serverLock = new Object();
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {

        public void onReceive(Context context, Intent intent)
        {
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction()))
            {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Converts the raw level to a percentage of scale with integer math: level 45 with
                // scale 50 gives 90, and level 1 with scale 3 gives 33.
                BatteryInfo.level = level * 100 / scale;
            }
        }
    };

    public static void start(Context context) {
        Logger.debug(logTag, "start WebService");
        Intent intent = new Intent();
        intent.setClass(context, WebService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Logger.debug(logTag, "stop WebService");
        Intent intent = new Intent();
        intent.setClass(context, WebService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Each time the service is created it starts with no authorized client, wiping both the
        // stored and in-memory session.
        clearSession();
        registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // server stays set for as long as the server runs, so a repeated start call returns
        // without a second foreground notification or start thread.
        if (server != null) {
            Logger.debug(logTag, "服务器已经开启1");
            return super.onStartCommand(intent, flags, startId);
        }

        startForegroundNotification();
        startServer();
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        // stopServer only spawns the stop thread and saves the session, so the server may still be
        // shutting down when the receiver is unregistered and the notification removed.
        stopServer();
        unregisterReceiver(this.batteryReceiver);
        stopForeground(true);
        cancelNotification();
        super.onDestroy();
    }

    private synchronized void startServer() {
        Logger.debug(logTag, "启动中。。。");
        // A new thread is needed because ServerStartTask blocks in server.join() for the server's
        // whole life.
        new Thread(new ServerStartTask(getApplicationContext())).start();
    }

    private void clearSession()
    {
        SessionState.clear();
    }

    private synchronized void stopServer() {
        if (server == null)
            return;

        new Thread(new ServerStopTask(getApplicationContext())).start();
        // Writes the in-memory time only if it is later than the stored one, so a newer saved
        // value is never replaced by an older one.
        PrefsStore prefsStore = PrefsStore.getInstance();
        long savedRequestTime = prefsStore.get("base_info", "Last_RequestTime", 0L);
        if (lastRequestTime > savedRequestTime) {
            prefsStore.put("base_info", "Last_RequestTime", lastRequestTime);
        }

        // An empty address means no client was authorized; the stored address is then left as it
        // was.
        if (!TextUtils.isEmpty(remoteAddress)) {
            prefsStore.put("base_info", "Last_RemoteAddress", remoteAddress);
        }

        EventDispatcher.getInstance().setConnected(false);
    }

    private void startForegroundNotification()
    {
        try
        {
            // With no provider or no notification the service keeps running without foreground
            // status; exceptions are logged and not rethrown, so onStartCommand still goes on to
            // startServer.
            BridgeRegistry.NotificationProvider notificationProvider = BridgeRegistry.getInstance().getNotificationProvider();
            if (notificationProvider == null)
            {
                return;
            }

            NotificationState notificationState = notificationProvider.getNotificationState();
            if (notificationState != null && notificationState.notification != null)
            {
                startForeground(notificationState.notifyId, notificationState.notification);
            }
        }
        catch (Exception ex)
        {
            Logger.error(ex, "startForegroundNotification fail");
        }
    }

    public void cancelNotification()
    {
        BridgeRegistry.NotificationProvider notificationProvider = BridgeRegistry.getInstance().getNotificationProvider();
        if (notificationProvider == null)
        {
            return;
        }

        NotificationState notificationState = notificationProvider.getNotificationState();
        if (notificationState == null || notificationState.notification == null)
        {
            return;
        }

        try
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationState.notifyId);
        }
        catch (Exception ex)
        {
            Logger.error(ex, "cancelNotification fail");
        }
    }

    private class ServerStopTask implements Runnable {
        private Context context;

        public ServerStopTask(Context context)
        {
            this.context = context;
        }

        public void run()
        {
            try {
                if (WebService.server == null) {
                    return;
                }

                WebService.server.stop();
                // Clearing the field lets onStartCommand start a new server later; the catch
                // clears it too, so a failed stop does not block the next start.
                WebService.server = null;
                EventDispatcher.getInstance().setServerStarted(false);
                EventDispatcher.getInstance().dispatch("SERVER_STARTED", Boolean.valueOf(false));
                Logger.debug(WebService.logTag, "服务器关闭！");
            } catch (Exception ex) {
                WebService.server = null;
                Logger.error(ex, "stop WebService Exception");
            }
        }
    }

    private class ServerStartTask implements Runnable {
        private Context context;

        public ServerStartTask(Context context)
        {
            this.context = context;
        }

        public void run() {
            synchronized (WebService.this.serverLock) {
                try {
                    // Checked again under the lock: a second start thread that waited here finds
                    // the server built and returns.
                    if (WebService.server != null) {
                        Logger.debug(WebService.logTag, "服务器已经开启2");
                        return;
                    }

                    Logger.debug(WebService.logTag, "正在启动服务器！");
                    int freePort = 2333;

                    Logger.debug(WebService.logTag, "getLocalHost：" + InetAddress.getLocalHost());
                    // Probes one port at a time, e.g. 2333 and 2334 in use gives 2335.
                    while (NetUtils.isPortInUse(freePort)) {
                        Logger.debug(WebService.logTag, freePort + " 端口被占用，正在尝试其他端口！");
                        freePort += 1;
                    }
                    WebService.port = freePort;
                    Logger.debug(WebService.logTag, "找到未使用端口：" + freePort);
                    // Binds on all interfaces unless the webserver.host system property names
                    // another host.
                    WebService.server = new Server(new InetSocketAddress(System.getProperty("webserver.host", "0.0.0.0"), WebService.port));

                    WebService.server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", -1);

                    ServletContextHandler servletContextHandler = new ServletContextHandler(1);
                    servletContextHandler.setContextPath("/");
                    servletContextHandler.setMaxFormContentSize(-1);

                    WebService.server.setHandler(servletContextHandler);
                    // Filters and servlets are added after the handler is attached and before
                    // start(), so they are in place for the first request.
                    ServletRegistrar.registerServlets(servletContextHandler);

                    WebService.server.start();

                    Logger.debug(WebService.logTag, "服务器地址:" + NetUtils.getLocalIpAddress(this.context) + ":" + WebService.port);
                    // Listeners are told only after start() returned without throwing; a bind or
                    // start failure goes to the catch instead.
                    EventDispatcher.getInstance().setServerStarted(true);
                    EventDispatcher.getInstance().dispatch("SERVER_STARTED", Boolean.valueOf(true));
                    // Blocks this thread, still holding serverLock, until the server stops; a
                    // start thread arriving meanwhile waits and then finds server cleared or set.
                    WebService.server.join();
                } catch (Exception ex) {
                    Logger.error(ex, "start WebService Exception");
                    // Any failure clears server and stops the service, so the next start begins
                    // from scratch.
                    WebService.server = null;
                    WebService.this.stopSelf();
                }
            }
        }
    }
}

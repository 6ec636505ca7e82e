package com.pelnemex.airmoreplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import com.c.d.contacts.FakeProvider;
import com.pelnemex.airmore.iJetty.handlers.MediaHost;
import com.pelnemex.airmore.iJetty.handlers.ScreenHost;
import com.pelnemex.airmore.iJetty.server.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSmsManager;

import standin.LogServer;

/**
 * The README's start command (not a test: surefire runs it only when named). Robolectric plays
 * Android: it creates the application from the manifest, launches the launcher activity, starts
 * the services and activities the app asks for, and keeps the main looper running for
 * -Dseconds while the web server serves on 127.0.0.1. -Daccept=true presses the accept button of
 * the pairing dialog and allows screen capture for the mirror page (ScreenHost plays the screen),
 * as the phone's user would. The phone's own data lives in the host's stand-ins, empty at the start:
 * mounted shared storage with the media store and its scanner (MediaHost), the wallpaper service,
 * the contacts, call-log and SMS providers (FakeProvider), a ready SIM with the SMS service, whose
 * radio reports each text sent and delivered. Logs and statistics go to the log server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageReader.class, ScreenHost.Frame.class, ScreenHost.Compositor.class,
        MediaHost.Scanner.class, MediaHost.Wallpaper.class})
public class AppStart {
    // One controller per service class, so repeated starts reach the same instance, as a service
    // is created only once.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Activity home;
    private Activity last;

    /** The log and statistics server's stand-in (posts kept in target/log-server), before the app starts. */
    @BeforeClass
    public static void logServer() throws Exception {
        // A value given with -Dairmore.server.url is kept; the local server starts only when none
        // is set.
        if (System.getProperty("airmore.server.url") == null) {
            System.setProperty("airmore.server.url", new LogServer(new File("target/log-server")).start().getUrl());
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        installPhoneData();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Names the launcher activity from the manifest explicitly, so launch() builds it without
        // resolving.
        launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        launch(launch);
        long start = System.currentTimeMillis();
        long end = start + Long.getLong("seconds", 30) * 1000;
        boolean shot = false;
        boolean announced = false;
        while (System.currentTimeMillis() < end) {
            // Advances the clock 20 ms each turn so posted and delayed tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            // Robolectric only records startService and startActivity calls. Each turn drains
            // them, services first, and runs them.
            while ((intent = host.getNextStartedService()) != null) {
                startService(intent);
            }
            while ((intent = host.getNextStartedActivity()) != null) {
                launch(intent);
            }
            reportSentText();
            // Announces once, only after the service exists and its port accepts a connection.
            if (!announced && services.containsKey(WebService.class.getName()) && listening(WebService.port)) {
                System.out.println("AirMore web server on http://127.0.0.1:" + WebService.port + "/");
                announced = true;
            }
            if (Boolean.getBoolean("accept")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // getLatestDialog can return a dismissed dialog, so only a showing one with an
                // accept view is clicked, on every turn it shows.
                View accept = dialog == null || !dialog.isShowing() ? null
                        : dialog.findViewById(com.airmore.plus.R.id.accept);
                if (accept != null) {
                    accept.performClick();
                }
            }
            // The first activity is captured after 3 s of running. A run shorter than that
            // captures it at the end.
            if (!shot && home != null && System.currentTimeMillis() > start + 3000) {
                screenshot(home, new File("target/start.png"));
                shot = true;
            }
            Thread.sleep(20);
        }
        if (home != null && !shot) {
            screenshot(home, new File("target/start.png"));
        }
    }

    /** The host's stand-ins for the phone's own data, installed once and empty. */
    public static void installPhoneData() {
        MediaHost.install();
        FakeProvider.contacts();
        FakeProvider.callLog();
        FakeProvider.sms();
        FakeProvider.smsService();
    }

    /** The radio: the last text sent is reported sent and delivered, as the network reports it. */
    public static void reportSentText() throws PendingIntent.CanceledException {
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams text = radio.getLastSentTextMessageParams();
        if (text != null) {
            // Cleared first so the same text is reported only once.
            radio.clearLastSentTextMessageParams();
            text.getSentIntent().send(Activity.RESULT_OK);
            text.getDeliveryIntent().send(Activity.RESULT_OK);
        }
    }

    private void launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The consent activity is not built; its allowing result goes straight to the last
        // activity launched.
        if (Boolean.getBoolean("accept") && last != null && String.valueOf(intent.getComponent()).contains("MediaProjection")) {
            shadowOf(last).receiveResult(intent, Activity.RESULT_OK, ScreenHost.grant());
            return;
        }
        // Implicit intents are resolved. One that resolves outside this package, or not at all, is
        // printed and dropped.
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("outside the app: " + intent);
                return;
            }
            intent.setClassName(app, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // The first activity launched stays the one screenshotted.
            if (home == null) {
                home = controller.get();
            }
            last = controller.get();
        } catch (ClassNotFoundException e) {
            System.out.println("not in the build yet: " + intent.getComponent().getClassName());
        }
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        // Every start is delivered with flags 0 and a startId equal to the number of distinct
        // services created so far.
        controller.withIntent(intent).startCommand(0, services.size());
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // Waits at most 100 ms. Any failure counts as not listening yet.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects a zero size before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}

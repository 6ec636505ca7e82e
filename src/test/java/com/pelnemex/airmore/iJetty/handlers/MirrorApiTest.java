package com.pelnemex.airmore.iJetty.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.pelnemex.airmore.activity.MPHostActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.websocket.WebSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;

/**
 * The screen: the PC's mirror page on /mirror.do and MirrorScreenShot, with the phone's screen
 * capture played by ScreenHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageReader.class, ScreenHost.Frame.class, ScreenHost.Compositor.class})
public class MirrorApiTest extends ApiTestBase {

    // A JPEG starts with the FF D8 start-of-image marker, so this prefix picks out the frames.
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8};
    private WebSocket.Connection mirror;

    @Test
    public void mirrorSendsTheRotationAndJpegFramesOfTheScreen() throws Exception {
        List<byte[]> received = openMirror();
        assertEquals("cmd-Rotation-Resp:0", new String(await(received, "cmd-Rotation-Resp:".getBytes()), "UTF-8"));
        Bitmap frame = decode(await(received, JPEG), "mirror-frame.jpg");
        assertEquals(360, frame.getWidth());
        // Frames are 360 wide by default and keep the screen's aspect in integer maths: a 720 x
        // 1280 screen would give 640.
        assertEquals(360 * ScreenHost.SCREEN.getHeight() / ScreenHost.SCREEN.getWidth(), frame.getHeight());
        assertShowsTheScreen(frame);

        // Cleared so that await looks only at messages that arrive after the resolution change.
        received.clear();
        mirror.sendMessage("cmd-Resolution-Req:180");
        assertEquals(180, decode(await(received, JPEG), "mirror-frame-180.jpg").getWidth());
        mirror.sendMessage("cmd-PickAndSave-Req:");
        // The answer is the saved file's path, following the prefix.
        String saved = new String(await(received, "cmd-PickAndSave-Resp:".getBytes()), "UTF-8").replace("cmd-PickAndSave-Resp:", "");
        assertShowsTheScreen(decode(Files.readAllBytes(new File(saved).toPath()), "mirror-pick.png"));
    }

    @Test
    public void mirrorScreenShotSavesTheScreen() throws Exception {
        // A first frame means capture is running before the screenshot is asked for.
        await(openMirror(), JPEG);
        String path = post("MirrorScreenShot&NextStep=PickAndSave", "");
        assertTrue(path, path.endsWith(".png"));
        Bitmap shot = decode(Files.readAllBytes(new File(path).toPath()), "mirror-screenshot.png");
        // The screenshot is taken at full screen size, not at the mirror's resolution.
        assertEquals(ScreenHost.SCREEN.getWidth(), shot.getWidth());
        assertEquals(ScreenHost.SCREEN.getHeight(), shot.getHeight());
        assertShowsTheScreen(shot);
    }

    /** The mirror page opens /mirror.do; Android starts MPHostActivity and the user allows capture. */
    private List<byte[]> openMirror() throws Exception {
        // The socket thread adds messages while the test thread iterates over them, hence the
        // copy-on-write list.
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        openSocket("/mirror.do", new WebSocket.OnBinaryMessage() {
            @Override
            public void onMessage(byte[] data, int offset, int length) {
                received.add(Arrays.copyOfRange(data, offset, offset + length));
            }

            @Override
            public void onOpen(Connection connection) {
                mirror = connection;
            }

            @Override
            public void onClose(int closeCode, String message) {
            }
        });
        Intent started = null;
        // If no activity starts within 30 s, started stays null and the next line throws.
        for (long end = System.currentTimeMillis() + 30000; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MPHostActivity.class.getName(), started.getComponent().getClassName());
        MPHostActivity host = Robolectric.buildActivity(MPHostActivity.class, started).create().get();
        ShadowActivity shadow = shadowOf(host);
        // Answers the capture request with ScreenHost.grant(), as the user allowing it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, ScreenHost.grant());
        // The host finishes itself once it has the result.
        assertTrue(host.isFinishing());
        return received;
    }

    /** The first message starting with prefix, waiting while the main looper runs. */
    private static byte[] await(List<byte[]> received, byte[] prefix) throws Exception {
        // Messages are never removed, so an earlier match is returned again unless the list is
        // cleared.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (byte[] message : received) {
                if (message.length >= prefix.length && Arrays.equals(prefix, Arrays.copyOf(message, prefix.length))) {
                    return message;
                }
            }
        }
        throw new AssertionError("no message " + new String(prefix, "ISO-8859-1"));
    }

    /** Decodes the image, and keeps a copy under target/ to look at. */
    private static Bitmap decode(byte[] image, String name) throws Exception {
        // The target directory must exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            out.write(image);
        }
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /** Blue above, orange below, as the screen is. */
    private static void assertShowsTheScreen(Bitmap image) {
        int[] points = {image.getHeight() / 5, image.getHeight() * 4 / 5};
        for (int y : points) {
            // The sample row is scaled to screen coordinates, so images of any size are compared
            // at the same spot.
            int expected = ScreenHost.SCREEN.getPixel(ScreenHost.SCREEN.getWidth() / 2, y * ScreenHost.SCREEN.getHeight() / image.getHeight());
            int actual = image.getPixel(image.getWidth() / 2, y);
            // A tolerance of 12 per channel absorbs JPEG loss.
            assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                    && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                    && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
        }
    }
}

package com.pelnemex.airmore.iJetty.handlers;

import static org.junit.Assert.assertEquals;

import com.pelnemex.airmore.iJetty.server.WebService;
import com.pelnemex.common.SmbAccount;
import com.pelnemex.common.SmbUrlUtil;
import com.pelnemex.smb.SambaHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GET /smb=... relays a file of an SMB share (smbd on 127.0.0.1) through the app's web server, as
 * the player fetches device music: the whole file, or exactly the range asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbRelayApiTest extends ApiTestBase {
    private static SambaHost host;

    @BeforeClass
    public static void startSamba() throws Exception {
        // One smbd serves every test in the class and is stopped after the last one.
        host = new SambaHost().start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        host.stop();
    }

    @Test
    public void shareFileIsStreamedWholeOrByRange() throws Exception {
        byte[] data = new byte[30000];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low byte, which repeats every 256 bytes, so a range read from any
            // other offset (except a multiple of 256 away) shows different bytes.
            data[i] = (byte) (i * 7);
        }
        Files.write(new File(host.shareDir, "song one.mp3").toPath(), data);
        String smbPath = SmbUrlUtil.toSmbUrl(new SmbAccount("127.0.0.1", host.user, SambaHost.PASSWORD, "TESTBOX"))
                + "share/song one.mp3";
        String url = SmbUrlUtil.toHttpUrl(smbPath, "127.0.0.1", WebService.port);
        // The request helper takes a path, so only the part from /smb= onward is kept.
        String path = url.substring(url.indexOf("/smb="));

        String[] whole = request("GET", path, null, null);
        assertEquals("200", whole[0]);
        // ISO-8859-1 maps each byte to one char, so this compares the bytes one for one.
        assertEquals(new String(data, "ISO-8859-1"), whole[1]);

        String[] part = request("GET", path, "bytes=20000-20099", null);
        assertEquals("206", part[0]);
        // The range is inclusive: 20000-20099 is 100 bytes, reported against the total of 30000.
        assertEquals("bytes 20000-20099/30000", part[2]);
        assertEquals(new String(data, 20000, 100, "ISO-8859-1"), part[1]);
    }
}

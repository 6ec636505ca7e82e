package com.pelnemex.smb;

import com.pelnemex.samba.SmbDevice;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Test host: Debian's smbd on 127.0.0.1:445, SMB1 (what jcifs 1.3 speaks), with a share "share"
 * and one user (the current Unix user) in its own config, state and passdb.
 */
public class SambaHost {
    /**
     * Set for the user by smbpasswd and given to the device login.
     */
    public static final String PASSWORD = "Secret-42";

    /**
     * smbpasswd -a needs an existing Unix user, so the current one is used.
     */
    public final String user = System.getProperty("user.name");
    public File dir;
    public File shareDir;
    /** Where smbd listens, its NetBIOS name, and whether nmbd answers NetBIOS queries too. */
    public String address = "127.0.0.1";
    public String netbiosName = "TESTBOX";
    protected boolean netbios;
    private final List<Process> processes = new ArrayList<>();

    public SambaHost start() throws Exception {
        // A new temporary directory per start. All config, state, logs and the share live under
        // it.
        dir = Files.createTempDirectory("sambahost").toFile();
        shareDir = new File(dir, "share");
        for (String name : new String[]{"share", "private", "lock", "state", "cache", "run"}) {
            new File(dir, name).mkdirs();
        }
        String d = dir.getAbsolutePath();
        File conf = new File(dir, "smb.conf");
        try (FileWriter w = new FileWriter(conf)) {
            // NT1 allows SMB1, and ntlm auth lets that client log in. Binding only to address
            // keeps smbd off other interfaces. With map to guest = never, a bad login fails
            // instead of becoming a guest.
            w.write("[global]\n netbios name = " + netbiosName + "\n server role = standalone server\n"
                    + " server min protocol = NT1\n ntlm auth = yes\n"
                    + " interfaces = " + address + "\n bind interfaces only = yes\n smb ports = 445\n disable netbios = " + (netbios ? "no" : "yes") + "\n"
                    + " private dir = " + d + "/private\n lock directory = " + d + "/lock\n"
                    + " state directory = " + d + "/state\n cache directory = " + d + "/cache\n"
                    + " pid directory = " + d + "/run\n ncalrpc dir = " + d + "/run/ncalrpc\n"
                    + " passdb backend = tdbsam:" + d + "/private/passdb.tdb\n log file = " + d + "/smbd.log\n"
                    + " load printers = no\n printcap name = /dev/null\n disable spoolss = yes\n map to guest = never\n"
                    + "[share]\n path = " + shareDir.getAbsolutePath() + "\n read only = no\n");
        }
        // With -s, smbpasswd reads the new password and its confirmation from stdin, hence it is
        // written twice.
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", user)
                .redirectErrorStream(true).start();
        try (OutputStream in = add.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
        }
        if (add.waitFor() != 0) {
            throw new IllegalStateException("smbpasswd failed");
        }
        // Its own session: smbd signals its whole process group when it stops.
        for (String daemon : netbios ? new String[]{"smbd", "nmbd"} : new String[]{"smbd"}) {
            // command() wraps the line, so a subclass can run the daemon elsewhere. -F keeps it in
            // the foreground, so the Process stays the daemon.
            processes.add(new ProcessBuilder(command("setsid", "/usr/sbin/" + daemon, "-F", "--no-process-group", "-s", conf.getPath()))
                    .redirectErrorStream(true).redirectOutput(new File(dir, daemon + ".out")).start());
        }
        // Polls port 445 with 200 ms connects, returning on the first success, for up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, 445), 200);
                return this;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // Only smbd's output is shown, even when nmbd is running too.
        throw new IllegalStateException("smbd did not start: " + new String(Files.readAllBytes(new File(dir, "smbd.out").toPath())));
    }

    /** This host as the app's device entry, logged in as the host's user. */
    public SmbDevice device() {
        SmbDevice device = new SmbDevice(netbiosName, address);
        device.setLoginName(user);
        device.setLoginPassword(PASSWORD);
        return device;
    }

    /** The command line that runs a daemon where the host lives: here, as it is. */
    protected List<String> command(String... args) {
        return Arrays.asList(args);
    }

    public void stop() throws Exception {
        // Waits for each daemon to end before the helpers are killed.
        for (Process process : processes) {
            process.destroy();
            process.waitFor();
        }
        // smbd's helpers (samba-dcerpcd and its workers) leave its session; they are known by its config.
        while (new ProcessBuilder("pkill", "-f", dir.getPath()).start().waitFor() == 0) {
            Thread.sleep(100);
        }
        // Reverse order deletes files before the directories that hold them.
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
}

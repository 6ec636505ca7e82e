package com.pelnemex.smb;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * SambaHost with nmbd, on a network this run makes (nmbd answers no loopback address): a bridge
 * here holds the phone's PHONE_IP of 10.77.0.0/24; namespace "smbhost" runs smbd and nmbd on .2;
 * namespace "smbvoid", where nothing listens, owns .3-.254. So a sweep of the /24 reaches only
 * this run's own namespaces.
 */
public class NetbiosHost extends SambaHost {
    public static final String PHONE_IP = "10.77.0.1";

    public NetbiosHost() {
        address = "10.77.0.2";
        netbiosName = "LANBOX";
        netbios = true;
    }

    @Override
    public SambaHost start() throws Exception {
        // Clears what a broken earlier run left before creating anything.
        down();
        ip("link add smbbr0 type bridge");
        ip("addr add " + PHONE_IP + "/24 dev smbbr0");
        ip("link set smbbr0 up");
        for (String ns : new String[]{"smbhost", "smbvoid"}) {
            ip("netns add " + ns);
            // A veth pair: one end on the bridge, the other is eth0 inside the namespace.
            ip("link add " + ns + "-br type veth peer name eth0 netns " + ns);
            ip("link set " + ns + "-br master smbbr0 up");
            ip("-n " + ns + " link set eth0 up");
        }
        ip("-n smbhost addr add " + address + "/24 dev eth0");
        StringBuilder others = new StringBuilder();
        // 252 addresses, .3 to .254, so a sweep reaches no machine outside this run.
        for (int i = 3; i <= 254; i++) {
            others.append("addr add 10.77.0.").append(i).append("/24 dev eth0\n");
        }
        // Fed through stdin as one batch, so it is one ip call instead of 252.
        ip("-n smbvoid -batch -", others.toString(), true);
        return super.start();
    }

    @Override
    protected List<String> command(String... args) {
        // Runs the daemons inside the smbhost namespace, where .2 lives.
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "smbhost"));
        command.addAll(Arrays.asList(args));
        return command;
    }

    @Override
    public void stop() throws Exception {
        // The daemons stop before their namespace is deleted.
        super.stop();
        down();
    }

    /** Removes the links and namespaces, also those a broken earlier run left. */
    private static void down() throws Exception {
        for (String args : new String[]{"link del smbhost-br", "link del smbvoid-br", "link del smbbr0",
                "netns del smbhost", "netns del smbvoid"}) {
            // Unchecked: deleting something that does not exist fails, and that is expected.
            ip(args, null, false);
        }
    }

    private static void ip(String args) throws Exception {
        ip(args, null, true);
    }

    /** Runs ip with the given input; with check, a failure throws. */
    private static void ip(String args, String input, boolean check) throws Exception {
        // The words are split on single spaces, so no argument may contain a space.
        Process p = new ProcessBuilder(("ip " + args).split(" ")).redirectErrorStream(true).start();
        // stdin is always closed, even with no input, so "-batch -" sees the end of its input.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input == null ? new byte[0] : input.getBytes());
        }
        // "\A" reads all output as one token. With no output the text is "".
        Scanner out = new Scanner(p.getInputStream()).useDelimiter("\\A");
        String text = out.hasNext() ? out.next() : "";
        // Output is read to the end before waiting, so a full pipe cannot block ip.
        if (p.waitFor() != 0 && check) {
            throw new IllegalStateException("ip " + args + ": " + text);
        }
    }
}

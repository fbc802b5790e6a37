// Stand-in for the web page: the start. Boots the app under Robolectric and reads the page's calls
// from standard input, one a line (see README); every reply Cordova sends back is printed.
package com.milavan.silicium;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000";

    /** `--witness STAMP`: Block Store already holds a trial stamp, as a reinstall finds it. */
    public static void main(String[] args) {
        if (args.length == 2 && args[0].equals("--witness")) System.setProperty("silicium.witness", args[1]);
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits outright: the app's MIDI and audio threads are not daemons.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.put(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "page-input");
        reader.setDaemon(true);
        reader.start();
        Host host = new Host(s -> {
            System.out.println(s);
            System.out.flush();
        });
        String witness = System.getProperty("silicium.witness");
        if (witness != null) Host.witness(witness);
        host.open();
        for (;;) {
            String l = lines.poll(5, TimeUnit.MILLISECONDS);
            host.tick();
            if (l == null) continue;
            if (l.equals(END)) break;
            if (!l.isBlank() && !l.startsWith("#")) System.out.println("> " + l);
            host.line(l);
        }
        // Late replies from the app's worker threads still reach the page.
        host.run(500);
    }
}

package com.milavan.silicium;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The tests' page: the app booted through the start's Host, with the replies kept to read. */
class Page {
    final List<String> seen = new ArrayList<>();
    final Host host = new Host(s -> {
        synchronized (seen) {
            seen.add(s);
        }
    });

    Page() throws Exception {
        ShadowAudioEngine.reset();
        host.open();
    }

    /** A reply's payload as a JSON object. */
    static JSONObject json(String reply) throws Exception {
        return new JSONObject(reply.substring(reply.indexOf(' ') + 1));
    }

    /** The engine's MIDI device list. */
    JSONArray midiDevices() throws Exception {
        return new JSONArray(call("AudioEnginePlugin", "midiListDevices", "[]").substring(3));
    }

    /** Moves Robolectric's clock on and lets the app's threads run what came due. */
    void later(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run(100);
    }

    /** Ends every page, as the process's activities end, releasing what they hold. */
    void close() throws Exception {
        for (Host.Page p : host.pages) if (!p.activity.get().isDestroyed()) p.activity.pause().stop().destroy();
        host.run(50);
    }

    /** Sends one call and waits for its first reply: "STATUS payload". */
    String call(String service, String action, String args) throws Exception {
        return reply(host.exec(service, action, args));
    }

    String reply(String id) throws Exception {
        return next(id, 0);
    }

    /** The n-th reply (from 0) to the call with this id, waited for up to 5 s. */
    String next(String id, int n) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            host.tick();
            int k = 0;
            synchronized (seen) {
                for (String s : seen) {
                    if (s.startsWith(id + " ") && k++ == n) return s.substring(id.length() + 1);
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply " + n + " to " + id + " in " + seen);
    }
}

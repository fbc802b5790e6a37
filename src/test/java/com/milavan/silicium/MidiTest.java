/*
 * Exercises MIDI devices, MIDI learn and the MIDI platform's lifetime through the bridge. Devices
 * are added through the static Host.midi and removed through host input lines. Two tests reach the
 * engine plugin's private "midi" field and run MidiPlatform's private methods on its worker
 * handler by reflection. A latch makes the test wait until that work is done. After each test the
 * page is closed, so each test must assign page.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** MIDI devices, MIDI learn and BLE MIDI, over the host's stand-in MIDI service. */
@RunWith(RobolectricTestRunner.class)
public class MidiTest {

    private static final String E = "AudioEnginePlugin";

    private Page page;

    @After
    public void end() throws Exception {
        page.close();
    }

    /**
     * Reads the activity's appView field, then the engine plugin's midi field.
     */
    private static MidiPlatform platform(Page page) throws Exception {
        CordovaWebView view = Host.field(page.host.page.activity.get(), "appView");
        return Host.field(view.getPluginManager().getPlugin(E), "midi");
    }

    /** Runs on the MIDI worker thread and waits for it. */
    private static void onWorker(MidiPlatform p, String method, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod with the exact parameter types finds private methods; setAccessible
        // allows calling them.
        Method m = MidiPlatform.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        Handler worker = Host.field(p, "worker");
        // A reflective failure is rethrown on the worker, so the latch is never counted down and
        // the await below fails.
        worker.post(() -> {
            try {
                m.invoke(p, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void devicesAreOpenedAttachedAndClosedAsTheyComeAndGo() throws Exception {
        page = new Page();
        String change = page.host.exec(E, "setMidiDeviceListener", "[]");
        String store = page.host.exec(E, "setStoreChangeListener", "[]");
        // Adding the device answers the device listener with "keep change"; running the host lets
        // the open finish before devices are listed.
        int id = Host.midi.add("Keys", 1, 1, android.media.midi.MidiDeviceInfo.TYPE_VIRTUAL);
        assertEquals("OK keep change", page.reply(change));
        page.host.run(100);
        JSONObject keys = page.midiDevices().getJSONObject(0);
        assertEquals("Keys", keys.getString("name"));
        assertTrue(keys.getBoolean("open"));

        page.call(E, "midiOutCaptureArm", "[true]");
        // Only the send to the known id is captured, and the send to 999 is dropped; the drain
        // shows one entry formatted as "id:[144, 60, 100]".
        page.call(E, "midiSend", "[" + id + ",[144,60,100],0]");
        page.call(E, "midiSend", "[999,[144,60,100],0]");
        assertEquals("OK [\"" + id + ":[144, 60, 100]\"]", page.call(E, "midiOutCaptureDrain", "[]"));

        // The rig patch bumps the generation to 1, and the store listener reports the same 1.
        assertTrue(page.call(E, "midiRigPatch", "[\"{}\"]").contains("\"generation\":1"));
        assertEquals("OK keep 1", page.reply(store));
        assertEquals("OK OK", page.call(E, "midiRetryOpen", "[]"));

        // Once the device is removed, it leaves the device list and a send to its id is no longer
        // captured.
        page.host.line("!midi-remove " + id);
        page.host.run(100);
        assertEquals(0, page.midiDevices().length());
        page.call(E, "midiSend", "[" + id + ",[144,60,100],0]");
        assertEquals("OK []", page.call(E, "midiOutCaptureDrain", "[]"));
    }

    @Test
    public void anIncomingControllerIsLearnedOnceArmed() throws Exception {
        page = new Page();
        String input = page.host.exec(E, "setMidiInputListener", "[]");
        page.call(E, "armMidiLearn", "[\"A1\",3,false,0,2]");
        page.call(E, "midiInjectIn", "[1,176,74,127,0]");
        assertEquals("OK keep midi", page.reply(input));
        // The first message while armed gives [1,3,74,127]; the same message again gives
        // [2,3,74,2], while the raw drain holds both messages.
        assertEquals("OK [1,3,74,127]", page.call(E, "drainMidiUiEvents", "[]"));
        page.call(E, "midiInjectIn", "[1,176,74,127,0]");
        assertEquals("OK [2,3,74,2]", page.call(E, "drainMidiUiEvents", "[]"));
        assertEquals("OK [1,176,74,127,1,176,74,127]", page.call(E, "midiDrainEvents", "[]"));

        page.call(E, "armMidiLearn", "[\"A1\",4,false,0,1]");
        // After cancelling, an incoming message produces no learn events.
        page.call(E, "cancelMidiLearn", "[]");
        page.call(E, "midiInjectIn", "[1,176,20,1,0]");
        assertEquals("OK []", page.call(E, "drainMidiUiEvents", "[]"));
        page.call(E, "setLearnListenAll", "[true]");
        page.call(E, "armMidiLearn", "[\"A1\",5,false,0,1]");
        // With listen-all on, messages from sources 7 and 8 each produce an event for slot 5.
        page.call(E, "midiInjectIn", "[7,177,21,1,0]");
        page.call(E, "midiInjectIn", "[8,177,21,127,0]");
        assertEquals("OK [1,5,21,1,2,5,21,1]", page.call(E, "drainMidiUiEvents", "[]"));
    }

    @Test
    public void aPlanClosesBeforeItOpensAndALateOpenAfterStopIsClosed() throws Exception {
        page = new Page();
        int id = Host.midi.add("Pads", 1, 0, android.media.midi.MidiDeviceInfo.TYPE_VIRTUAL);
        page.host.run(100);
        MidiPlatform p = platform(page);
        // Handle stored for the device before the plan runs; after a close and reopen of the same
        // id, a different non-null handle must be stored.
        Object before = ((java.util.Map<?, ?>) Host.field(p, "open")).get(id);
        onWorker(p, "applyPlan", new Class<?>[] {String.class}, "{\"toClose\":[" + id + "],\"toOpen\":[[" + id + ",1,0]]}");
        page.host.run(50);
        Object after = ((java.util.Map<?, ?>) Host.field(p, "open")).get(id);
        assertTrue(after != null && after != before);

        // Tears the activity down first, so the late openDevice on the worker leaves nothing in
        // the open map.
        page.host.page.activity.pause().stop().destroy();
        page.host.run(50);
        onWorker(p, "openDevice", new Class<?>[] {int.class, boolean.class, boolean.class}, id, true, false);
        page.host.run(50);
        assertTrue(((java.util.Map<?, ?>) Host.field(p, "open")).isEmpty());
        // Host.midi is static, so the device is removed before it can carry over to later tests.
        Host.midi.remove(id);
    }

    @Test
    public void thePlatformRunsWhileAnyViewHoldsIt() throws Exception {
        page = new Page();
        // Reloading creates a second page; the platform stays live after the first is destroyed
        // and stops only when the second goes too.
        page.host.line("!reload");
        page.host.run(100);
        MidiPlatform p = platform(page);
        page.host.pages.get(0).activity.destroy();
        page.host.run(50);
        assertEquals(true, Host.field(p, "live"));
        page.host.pages.get(1).activity.pause().stop().destroy();
        page.host.run(50);
        assertEquals(false, Host.field(p, "live"));
    }

}

package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Looper;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** BLE MIDI through AudioEnginePlugin and BleMidi, with the host's radio, scans and permission answers. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    private static final String E = "AudioEnginePlugin";

    private Page page;

    @After
    public void end() throws Exception {
        page.close();
    }

    private static JSONObject json(String reply) throws Exception {
        return new JSONObject(reply.substring(reply.indexOf(' ') + 1));
    }

    private static JSONArray devices(Page page) throws Exception {
        return new JSONArray(page.call(E, "midiListDevices", "[]").substring(3));
    }

    private static BleMidi bleOf(Page page) throws Exception {
        CordovaWebView view = Host.field(page.host.page.activity.get(), "appView");
        MidiPlatform p = Host.field(view.getPluginManager().getPlugin(E), "midi");
        return p.ble();
    }

    private static int scans() {
        BluetoothLeScanner sc = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getBluetoothLeScanner();
        return shadowOf(sc).getScanCallbacks().size();
    }

    /** Moves Robolectric's clock on and lets the MIDI worker run what came due. */
    private static void later(Page page, long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        page.host.run(100);
    }

    @Test
    public void aBlePeripheralIsFoundAndConnectedOnceRemembered() throws Exception {
        page = new Page();
        assertEquals("OK 1", page.call(E, "bleAvailable", "[]"));
        String ble = page.host.exec(E, "setBleListener", "[]");
        page.call(E, "bleDialog", "[true]");
        page.host.line("!grant");
        page.host.line("!bt on");
        page.host.run(200);
        assertEquals("fast", json(page.call(E, "bleView", "[]")).getString("scan"));
        page.host.line("!ble-found Pulse AA:BB:CC:DD:EE:01");
        page.host.run(100);
        assertTrue(page.seen.stream().anyMatch(s -> s.equals(ble + " OK keep ble")));
        JSONObject view = json(page.call(E, "bleView", "[]"));
        assertEquals("Pulse", view.getJSONArray("devices").getJSONObject(0).getString("name"));
        page.call(E, "bleSetPrefs", "[[\"Pulse\"],true]");
        page.host.run(300);
        JSONObject link = devices(page).getJSONObject(0);
        assertEquals("Pulse", link.getString("name"));
        assertTrue(link.getBoolean("bluetooth"));
        page.call(E, "bleDialog", "[false]");
        page.host.run(100);
        assertEquals("off", json(page.call(E, "bleView", "[]")).getString("scan"));
    }

    @Test
    public void foundDevicesAreForwardedOnceASecondAndOnlyWithAName() throws Exception {
        page = new Page();
        page.host.line("!bt on");
        page.call(E, "bleDialog", "[true]");
        page.host.line("!grant");
        page.host.run(100);
        page.host.line("!ble-found A AA:00:00:00:00:01");
        page.host.line("!ble-found B AA:00:00:00:00:01");
        page.host.line("!ble-found \"\" AA:00:00:00:00:02");
        page.host.run(100);
        JSONArray seen = json(page.call(E, "bleView", "[]")).getJSONArray("devices");
        assertEquals(1, seen.length());
        assertEquals("A", seen.getJSONObject(0).getString("name"));
        later(page, 1000);
        page.host.line("!ble-found B AA:00:00:00:00:01");
        page.host.run(100);
        assertEquals("B", json(page.call(E, "bleView", "[]")).getJSONArray("devices").getJSONObject(0).getString("name"));
    }
}

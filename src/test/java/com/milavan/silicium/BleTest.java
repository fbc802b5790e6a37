/*
 * Follows a BLE MIDI peripheral from scan to connection through AudioEnginePlugin actions, with
 * the host turning the radio on, granting permission and reporting found devices. The second case
 * checks which sightings the device list keeps and when a name may change.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BLE MIDI through AudioEnginePlugin and BleMidi, with the host's radio, scans and permission answers. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    private static final String E = "AudioEnginePlugin";

    private Page page;

    @After
    public void end() throws Exception {
        page.close();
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
        // With permission granted and the radio on, the open dialog scans in fast mode.
        assertEquals("fast", Page.json(page.call(E, "bleView", "[]")).getString("scan"));
        page.host.line("!ble-found Pulse AA:BB:CC:DD:EE:01");
        page.host.run(100);
        assertTrue(page.seen.stream().anyMatch(s -> s.equals(ble + " OK keep ble")));
        JSONObject view = Page.json(page.call(E, "bleView", "[]"));
        assertEquals("Pulse", view.getJSONArray("devices").getJSONObject(0).getString("name"));
        // Remembering the name with true makes the device appear among the MIDI devices, marked
        // bluetooth.
        page.call(E, "bleSetPrefs", "[[\"Pulse\"],true]");
        page.host.run(300);
        JSONObject link = page.midiDevices().getJSONObject(0);
        assertEquals("Pulse", link.getString("name"));
        assertTrue(link.getBoolean("bluetooth"));
        page.call(E, "bleDialog", "[false]");
        page.host.run(100);
        // Closing the dialog turns the scan off.
        assertEquals("off", Page.json(page.call(E, "bleView", "[]")).getString("scan"));
    }

    @Test
    public void foundDevicesAreForwardedOnceASecondAndOnlyWithAName() throws Exception {
        page = new Page();
        page.host.line("!bt on");
        page.call(E, "bleDialog", "[true]");
        page.host.line("!grant");
        page.host.run(100);
        page.host.line("!ble-found A AA:00:00:00:00:01");
        // A second name for the same address within the period is not taken, and a sighting with
        // an empty name is not listed.
        page.host.line("!ble-found B AA:00:00:00:00:01");
        page.host.line("!ble-found \"\" AA:00:00:00:00:02");
        page.host.run(100);
        JSONArray seen = Page.json(page.call(E, "bleView", "[]")).getJSONArray("devices");
        assertEquals(1, seen.length());
        assertEquals("A", seen.getJSONObject(0).getString("name"));
        // After page.later(1000), a new name for the same address, B, replaces A.
        page.later(1000);
        page.host.line("!ble-found B AA:00:00:00:00:01");
        page.host.run(100);
        assertEquals("B", Page.json(page.call(E, "bleView", "[]")).getJSONArray("devices").getJSONObject(0).getString("name"));
    }
}

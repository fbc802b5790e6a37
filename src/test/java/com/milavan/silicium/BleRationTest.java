/*
 * Counts the BLE scans registered with the shadow scanner while the page closes and reopens the
 * BLE dialog. It checks how many scan starts a window allows and that a long-running scan is
 * restarted. bleOf reaches BleMidi through the plugin's midi field to read when the current scan
 * began.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BleMidi's scan starts, in a JVM of their own: the ration counts for the process. */
@RunWith(RobolectricTestRunner.class)
public class BleRationTest {

    private static final String E = "AudioEnginePlugin";

    private Page page;

    @After
    public void end() throws Exception {
        page.close();
    }

    private static BleMidi bleOf(Page page) throws Exception {
        CordovaWebView view = Host.field(page.host.page.activity.get(), "appView");
        MidiPlatform p = Host.field(view.getPluginManager().getPlugin(E), "midi");
        return p.ble();
    }

    /**
     * Number of scan callbacks registered with the adapter's scanner.
     */
    private static int scans() {
        BluetoothLeScanner sc = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getBluetoothLeScanner();
        return shadowOf(sc).getScanCallbacks().size();
    }

    @Test
    public void scanStartsAreRationedAndAStaleScanIsRestarted() throws Exception {
        page = new Page();
        page.host.line("!bt on");
        page.call(E, "bleDialog", "[true]");
        page.host.line("!grant");
        page.host.run(100);
        assertEquals(1, scans());
        // Three more close-and-open cycles still leave one scan; counting the first, that makes
        // four starts.
        for (int i = 0; i < 3; i++) {
            page.call(E, "bleDialog", "[false]");
            page.call(E, "bleDialog", "[true]");
            page.host.run(50);
        }
        assertEquals(1, scans());
        page.call(E, "bleDialog", "[false]");
        page.call(E, "bleDialog", "[true]");
        page.host.run(100);
        // A fifth start in the same window leaves no scan until page.later(30_100), after which
        // one is running again.
        assertEquals(0, scans());
        page.later(30_100);
        assertEquals(1, scans());

        long started = Host.field(bleOf(page), "scanStartedAt");
        page.later(25 * 60_000);
        // After 25 * 60_000 of later time, scanStartedAt has moved on while one scan remains, so
        // the old scan was replaced rather than added to.
        assertTrue((long) Host.field(bleOf(page), "scanStartedAt") > started);
        assertEquals(1, scans());
    }
}

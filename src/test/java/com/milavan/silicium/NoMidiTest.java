/*
 * Boots MainActivity through Robolectric directly rather than Host.open, so the host's MIDI binder
 * service is never added. It then takes AudioEnginePlugin from the activity's private appView and
 * asks it bleAvailable, expecting "0".
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without a MIDI service (a JVM of its own, the host's stand-in never registered). */
@RunWith(RobolectricTestRunner.class)
public class NoMidiTest {

    @Test
    public void bleMidiIsUnavailable() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaPlugin engine = ((org.apache.cordova.CordovaWebView) Host.field(activity, "appView"))
                .getPluginManager().getPlugin("AudioEnginePlugin");
        // got[0] is read as soon as execute returns, so the plugin must answer inside execute; a
        // later answer leaves it null and the test fails with a NullPointerException.
        PluginResult[] got = new PluginResult[1];
        engine.execute("bleAvailable", new JSONArray(), new CallbackContext("x", null) {
            @Override
            public void sendPluginResult(PluginResult r) {
                got[0] = r;
            }
        });
        assertEquals("0", got[0].getMessage());
    }
}

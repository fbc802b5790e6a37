/*
 * Boots the app through Page and drives two plugins over Cordova's bridge, reading each reply as
 * "STATUS payload". The engine test configures, initialises and reads the sample rate. The
 * orientation test sets each known mode and checks the activity's requested orientation, then
 * sends an unknown mode.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bootsMainActivityAndTheEngineAnswersThroughTheBridge() throws Exception {
        Page page = new Page();
        assertEquals("OK OK", page.call("AudioEnginePlugin", "configure", "[0,0,4,22050]"));
        assertEquals("OK 384", page.call("AudioEnginePlugin", "init", "[]"));
        // 22050 is the fourth value passed to configure, read back after init.
        assertEquals("OK 22050", page.call("AudioEnginePlugin", "sampleRate", "[]"));
    }

    @Test
    public void screenOrientationSetChangesTheRequestedOrientationAndRefusesUnknownModes() throws Exception {
        Page page = new Page();
        int[] want = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_FULL_USER};
        String[] modes = {"landscape", "portrait", "auto"};
        for (int i = 0; i < modes.length; i++) {
            assertEquals("OK OK", page.call("ScreenOrientationPlugin", "set", "[\"" + modes[i] + "\"]"));
            // One more tick runs whatever is still queued on the main looper before the
            // orientation is read.
            page.host.tick();
            assertEquals(want[i], page.host.page.activity.get().getRequestedOrientation());
        }
        String refused = page.call("ScreenOrientationPlugin", "set", "[\"sideways\"]");
        assertTrue(refused, refused.startsWith("ERROR") && refused.contains("sideways"));
        // The refused mode leaves auto, the last mode set, in place.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, page.host.page.activity.get().getRequestedOrientation());
    }
}

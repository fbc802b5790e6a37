package com.milavan.silicium;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.auth.blockstore.BlockstoreClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The process start folds the trial witness a reinstall finds in Block Store (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class TrialFoldTest {

    @Test
    public void anEarlierWitnessIsMergedAndStaysStored() throws Exception {
        Host.witness("1600000000000");
        Page page = new Page();
        page.host.run(200);
        String licence = page.call("AudioEnginePlugin", "licenceState", "[]").substring(3);
        assertEquals(1600000000000L, new JSONObject(licence).getLong("trialStart"));
        assertEquals("1600000000000", new String(BlockstoreClient.STORED.get(Host.TRIAL_KEY), StandardCharsets.UTF_8));
    }
}

/*
 * Checks BleMidi's permission flow through AudioEnginePlugin actions, with the host answering each
 * request as a silent denial or a grant.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BleMidi's permission answers, in a JVM of their own: a grant lasts for the process. */
@RunWith(RobolectricTestRunner.class)
public class BlePermissionTest {

    private static final String E = "AudioEnginePlugin";

    private Page page;

    /**
     * page is assigned by the case itself, so end expects it to be set.
     */
    @After
    public void end() throws Exception {
        page.close();
    }

    @Test
    public void silentDenialsBlockThePermissionAndThenLeadToTheSettings() throws Exception {
        page = new Page();
        page.call(E, "bleDialog", "[true]");
        page.host.line("!deny-silent");
        page.host.run(50);
        // One silent denial does not block yet; the second does. After that, bleAllow opens the
        // app's details settings instead of asking again.
        assertFalse(Page.json(page.call(E, "bleView", "[]")).getBoolean("blocked"));
        page.call(E, "bleDialog", "[true]");
        page.host.line("!deny-silent");
        page.host.run(50);
        assertTrue(Page.json(page.call(E, "bleView", "[]")).getBoolean("blocked"));
        page.call(E, "bleAllow", "[]");
        page.host.line("!deny-silent");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page.host.page.activity.get()).getNextStartedActivity().getAction());
        // A grant after that still turns the permission to granted.
        page.call(E, "bleAllow", "[]");
        page.host.line("!grant");
        page.host.run(50);
        assertEquals("granted", Page.json(page.call(E, "bleView", "[]")).getString("permission"));
    }
}

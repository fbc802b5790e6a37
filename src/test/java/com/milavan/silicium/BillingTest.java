/*
 * Exercises BillingPlugin through the bridge while BillingClient answers from its static OWNED
 * list. It checks status, buy, restore, the licence messages, the answer for each store code and
 * the stored purchase record. Two private static methods and a static field are reached by
 * reflection by name, so renaming them breaks these cases.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** BillingPlugin through the bridge, over the Play Billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String B = "BillingPlugin";

    /**
     * Clears OWNED after each case, so a purchase added in one case does not reach the next.
     */
    @After
    public void unpaid() {
        BillingClient.OWNED.clear();
    }

    @Test
    public void statusAnswersAtOnceThatNoKeyIsCompiledIn() throws Exception {
        Page page = new Page();
        JSONObject st = Page.json(page.call(B, "status", "[]"));
        assertFalse(st.getBoolean("available"));
        assertEquals("unconfigured", st.getString("reason"));
        assertEquals("full_version", st.getString("productId"));
    }

    @Test
    public void buyIsRefusedBeforeAnyStoreContact() throws Exception {
        Page page = new Page();
        assertEquals("OK {\"ok\":false,\"reason\":\"unavailable\",\"message\":\"billing is not configured in this build\"}",
                page.call(B, "buy", "[]"));
    }

    @Test
    public void restoreFindsNothingOwnedAndTheLicenceListenerHears() throws Exception {
        Page page = new Page();
        String licence = page.host.exec("AudioEnginePlugin", "setLicenceListener", "[]");
        // The first licence message is consumed here, so next(licence, 1) below is the one that
        // follows restore.
        page.reply(licence);
        assertEquals("OK {\"ok\":true,\"restored\":false}", page.call(B, "restore", "[]"));
        assertFalse(Page.json(page.next(licence, 1).substring(3)).getBoolean("unlocked"));
    }

    @Test
    public void aPurchaseTheStoreReportsCannotUnlockWithoutACompiledKey() throws Exception {
        Page page = new Page();
        // Even with a matching purchase reported by the store, restore answers restored false and
        // the engine stays locked.
        BillingClient.OWNED.add(new Purchase("{\"productId\":\"full_version\",\"packageName\":\"com.milavan.silicium\","
                + "\"purchaseToken\":\"t\"}", "c2ln"));
        assertEquals("OK {\"ok\":true,\"restored\":false}", page.call(B, "restore", "[]"));
        assertFalse(Page.json(page.call("AudioEnginePlugin", "licenceState", "[]")).getBoolean("unlocked"));
    }

    /**
     * Invokes with a null receiver, so the named method must be static.
     */
    private static Object billing(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = BillingPlugin.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void aFinishedBuyAnswersByTheStoresCode() throws Exception {
        Page page = new Page();
        CordovaWebView view = Host.field(page.host.page.activity.get(), "appView");
        Field buyCb = BillingPlugin.class.getDeclaredField("buyCb");
        buyCb.setAccessible(true);
        // codes and want pair by index. OK succeeds; NETWORK_ERROR is unavailable with the debug
        // message; USER_CANCELED is cancelled without one; ITEM_ALREADY_OWNED is unavailable with
        // a fixed message; DEVELOPER_ERROR is failed with the debug message.
        int[] codes = {BillingResponseCode.OK, BillingResponseCode.NETWORK_ERROR, BillingResponseCode.USER_CANCELED,
                BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.DEVELOPER_ERROR};
        String[] want = {"{\"ok\":true}", "{\"ok\":false,\"reason\":\"unavailable\",\"message\":\"d\"}",
                "{\"ok\":false,\"reason\":\"cancelled\"}",
                "{\"ok\":false,\"reason\":\"unavailable\",\"message\":\"you own this already, but the store could not confirm it\"}",
                "{\"ok\":false,\"reason\":\"failed\",\"message\":\"d\"}"};
        for (int i = 0; i < codes.length; i++) {
            // Each round sets a fresh callback, so each answer is read under its own id.
            buyCb.set(null, new CallbackContext("Buy" + i, view));
            billing("finishBuy", new Class<?>[] {int.class, String.class}, codes[i], "d");
            assertEquals("OK " + want[i], page.reply("Buy" + i));
        }
        // A final call with a null message must end with no pending buy callback.
        billing("finishBuy", new Class<?>[] {int.class, String.class}, BillingResponseCode.OK, null);
        assertNull(buyCb.get(null));
    }

    @Test
    public void aDamagedOrIncompleteRecordIsNoRecord() throws Exception {
        new Page();
        // The application the process armed billing with.
        Context app = (Context) Host.staticField(BillingPlugin.class, "appCtx");
        // readRecord answers null for no file, for text that does not parse and for a record
        // without a signature; only json plus signature gives a record.
        File record = new File(app.getFilesDir(), "billing/purchase.json");
        Class<?>[] none = {};
        record.getParentFile().mkdirs();
        assertNull(billing("readRecord", none));
        Files.write(record.toPath(), "{damaged".getBytes(StandardCharsets.UTF_8));
        assertNull(billing("readRecord", none));
        Files.write(record.toPath(), "{\"json\":\"{}\"}".getBytes(StandardCharsets.UTF_8));
        assertNull(billing("readRecord", none));
        Files.write(record.toPath(), "{\"json\":\"{}\",\"signature\":\"s\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(billing("readRecord", none) != null);
    }
}

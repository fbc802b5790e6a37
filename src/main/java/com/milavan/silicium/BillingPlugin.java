package com.milavan.silicium;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app side of selling Silicium's full version: a Play Billing one-time
 * in-app product, verified on this device against a public key compiled into
 * the package, then reported through a {@link PurchaseSink} as a boolean.
 *
 * Every failure path errs toward denying: a purchase that cannot be verified
 * never unlocks.
 */
public class BillingPlugin extends CordovaPlugin {

  /** Must match the product id created in the Play Console. */
  private static final String PRODUCT_ID = "full_version";

  /**
   * The Play Licensing public key from the Play Console. While it is a
   * placeholder the store reports unconfigured and no purchase can unlock.
   */
  private static final String PLAY_PUBLIC_KEY_BASE64 = "PLACEHOLDER_PLAY_LICENSING_PUBLIC_KEY";

  /** Receives each unlock decision. */
  public interface PurchaseSink { void report(boolean unlocked, String reason); }

  /**
   * Folds a trial witness held on this device into the host's own, and
   * returns the result to persist back. Called once ahead of the sink's first
   * report.
   */
  public interface TrialSink { String merge(String witnessJson); }

  private static final String TAG = "SiliciumBilling";

  /** Directory (under the app's private files dir) and file for the local
   *  purchase record. */
  private static final String RECORD_DIR = "billing";
  private static final String RECORD_FILE = "purchase.json";

  /** Everything a call may spend waiting before it answers unavailable. */
  private static final long CALL_TIMEOUT_MS = 8_000;

  // `work` doubles as the "plugin armed" flag: null means onEngineReady did
  // not arm this build, which every entry point reads as "this build sells
  // nothing".
  private static ExecutorService work;
  private static volatile BillingClient client;
  private static Context appCtx;
  private static PurchaseSink sink;
  private static TrialSink trialSink;
  private static CallbackContext buyCb;

  // Status the plugin page renders without waiting on anything, as the last
  // store call left it.
  private static volatile boolean storeMode;
  private static volatile boolean available;
  private static volatile String reason = "not-started";
  private static volatile String price;
  private static volatile boolean keyOk;

  /**
   * Arms the plugin. {@code storeBuild} is the one signal that this build may
   * offer a purchase.
   */
  public static synchronized void onEngineReady(Context ctx, boolean storeBuild,
      PurchaseSink s, TrialSink trial) {
    if (work != null) return;           // already armed
    if (!storeBuild) {
      reason = "not-a-store-build";     // never touches Play Services at all
      return;
    }
    storeMode = true;
    // The application context is held, not the passed one, so this static field never pins an
    // Activity.
    appCtx = ctx.getApplicationContext();
    sink = s;
    trialSink = trial;
    keyOk = PurchaseVerifier.isUsableKey(PLAY_PUBLIC_KEY_BASE64);
    if (!keyOk) {
      Log.e(TAG, "NO PLAY PUBLIC KEY compiled in — nothing can unlock"
          + " (SHIP_BLOCKERS: fill in the licensing key)");
      reason = "unconfigured";
    }
    work = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "silicium-billing");
      t.setDaemon(true);                // does not keep the process alive
      return t;
    });
    // The startup task is queued first, so every buy, restore or purchase update queued later runs
    // after the local report and the first refresh.
    work.execute(BillingPlugin::startup);
  }

  /** Local first: the trial witness fold and the record read, so the first
   *  report does not wait on the store. */
  private static void startup() {
    witnessTrial();
    Rec rec = readRecord();
    boolean ok = rec != null && verify(rec.json, rec.sig) == PurchaseVerifier.Result.VALID;
    // This report needs no network. If there is no record, or it fails verification, the sink
    // hears false until a store call says otherwise.
    report(ok);
    // Then ask the store: re-verify, acknowledge, and watch for refunds. A
    // reachable store can revoke this record.
    refresh();
  }

  private static void witnessTrial() {
    String held = TrialWitness.read(appCtx);
    if (held == null) return;
    String keep = trialSink.merge(held);
    // An empty merge result or an unchanged witness leaves the file on the device as it is.
    if (!keep.isEmpty() && !keep.equals(held)) TrialWitness.write(appCtx, keep);
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext cb) {
    try {
      return dispatch(action, cb);
    } catch (Error e) {
      throw new RuntimeException(e);
    }
  }

  private boolean dispatch(String action, CallbackContext cb) {
    switch (action) {
      case "buy":     buy(cordova.getActivity(), cb); return true;
      case "restore": restore(cb);                    return true;
      case "status":  status(cb);                     return true;
      default:        return false;
    }
  }

  private void buy(Activity act, CallbackContext cb) {
    // Both checks are needed: `storeMode` is set before `work`, and a build that is not a store
    // build sets neither.
    if (!storeMode || work == null) {
      resolve(cb, false, "unavailable", "this build does not sell anything");
      return;
    }
    // Refused before any store contact: without a key no purchase could be verified, so the user
    // would be charged for nothing.
    if (!keyOk) {
      resolve(cb, false, "unavailable", "billing is not configured in this build");
      return;
    }
    work.execute(() -> {
      if (buyCb != null) {
        resolve(cb, false, "failed", "a purchase is already in progress");
        return;
      }
      BillingClient c = connected();
      if (c == null) {
        resolve(cb, false, "unavailable", "the Play Store is not available");
        return;
      }
      ProductDetails d = details(c);
      if (d == null) {
        resolve(cb, false, "unavailable", "this product is not available in the store");
        return;
      }
      // This check and set run only on the single `work` thread, so two buy() calls cannot both
      // pass the busy check above. A second tap while the flow is open is refused, not queued.
      buyCb = cb;                       // settled by finishBuy / finishPendingBuy
      BillingFlowParams params = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(Collections.singletonList(
              BillingFlowParams.ProductDetailsParams.newBuilder()
                  .setProductDetails(d).build()))
          .build();
      act.runOnUiThread(() -> {
        BillingResult r = c.launchBillingFlow(act, params);
        int code = r.getResponseCode();
        if (code != BillingResponseCode.OK) {
          // Never delivered, or refused outright (already owned lands here
          // too): settle the call without waiting for an update that is not
          // coming — unless onPurchasesUpdated beat this line to it.
          String msg = r.getDebugMessage();
          // Settling goes back through `work` so `buyCb` is only ever read or cleared on that one
          // thread. If onPurchasesUpdated's task ran first, takeBuyCb returns null and this task
          // does nothing.
          work.execute(() -> finishBuy(code, msg));
        }
      });
    });
  }

  private void restore(CallbackContext cb) {
    if (!storeMode || work == null) {
      resolve(cb, false, "unavailable", "this build does not sell anything");
      return;
    }
    work.execute(() -> {
      Refresh r = refresh();
      if (r == Refresh.UNAVAILABLE) {
        resolve(cb, false, "unavailable", "the Play Store is not available");
        return;
      }
      JSONObject o = new JSONObject();
      try { o.put("ok", true); o.put("restored", r == Refresh.OWNED); }
      catch (JSONException e) { throw new IllegalStateException(e); }
      cb.success(o);
    });
  }

  /** Synchronous and instant: the flags startup and the last store call left
   *  behind, for the plugin page to render without waiting on anything. */
  private void status(CallbackContext cb) {
    JSONObject o = new JSONObject();
    try {
      o.put("available", available);
      o.put("reason", reason);
      o.put("productId", PRODUCT_ID);
      if (price != null) o.put("price", price);
    } catch (JSONException e) { throw new IllegalStateException(e); }
    cb.success(o);
  }

  // ---- store state (call with `work`, i.e. this plugin's thread) ----

  private enum Refresh { OWNED, NONE, UNAVAILABLE }

  /** Re-reads what the store says is owned: the one runtime source of truth
   *  for revocation. Runs on `work`; the store calls it makes block the
   *  caller, which is why nothing caring about latency runs here. */
  private static Refresh refresh() {
    BillingClient c = connected();
    if (c == null) return Refresh.UNAVAILABLE;
    List<Purchase> ps = queryPurchases(c);
    if (ps == null) return Refresh.UNAVAILABLE;
    Refresh out = Refresh.NONE;
    for (Purchase p : ps) {
      if (!p.getProducts().contains(PRODUCT_ID)) continue;
      PurchaseVerifier.Result v = verify(p.getOriginalJson(), p.getSignature());
      if (v == PurchaseVerifier.Result.VALID) {
        acknowledge(c, p);
        writeRecord(p.getOriginalJson(), p.getSignature());
        report(true);
        out = Refresh.OWNED;
        break;
      }
      // Unverifiable ownership is a refusal: a store receipt we cannot check
      // must not unlock.
      Log.i(TAG, "purchase not usable: " + v);
    }
    // NONE also covers a purchase that is listed but fails verification. In both cases the local
    // record is deleted and the sink is told false.
    if (out == Refresh.NONE) {
      // The store no longer reports it owned: revoke the local record.
      deleteRecord();
      report(false);
    }
    // The result of this call is ignored. It only updates price and the availability flags, so a
    // failure here does not change what refresh() returns.
    details(c);   // refreshes the price and the availability flags
    return out;
  }

  private static void acknowledge(BillingClient c, Purchase p) {
    if (p.isAcknowledged()) return;
    CountDownLatch done = new CountDownLatch(1);
    c.acknowledgePurchase(
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
        r -> {
          if (r.getResponseCode() != BillingResponseCode.OK)
            Log.w(TAG, "acknowledge failed: " + r.getDebugMessage());
          done.countDown();
        });
    // A timeout here does not stop the caller: the record is still written and the unlock
    // reported. Each blocking wait has its own 8 s, so one refresh() can block `work` about 32 s
    // (connect, query, acknowledge, details).
    await(done);
  }

  /** The live client, connecting first if needed; null when the store cannot
   *  be reached (sets the availability flags as it goes). */
  private static BillingClient connected() {
    BillingClient c = client;
    // A client that exists but is not ready is reconnected in place, not rebuilt. The purchase
    // listener stays on the one instance.
    if (c != null && c.isReady()) return c;
    if (c == null) {
      c = BillingClient.newBuilder(appCtx)
          .enablePendingPurchases(PendingPurchasesParams.newBuilder()
              .enableOneTimeProducts().build())
          .setListener(BillingPlugin::onPurchasesUpdated)
          .build();
      client = c;
    }
    CountDownLatch done = new CountDownLatch(1);
    // A disconnect or timeout leaves -1, so the logged detail tells it apart from a real response
    // code.
    int[] code = { -1 };
    c.startConnection(new BillingClientStateListener() {
      @Override public void onBillingSetupFinished(BillingResult r) {
        code[0] = r.getResponseCode();
        done.countDown();
      }
      @Override public void onBillingServiceDisconnected() { done.countDown(); }
    });
    if (!await(done) || code[0] != BillingResponseCode.OK) {
      unavailable("no-play", "billing setup: " + code[0]);
      return null;   // retried next call
    }
    return c;
  }

  /** Every active one-time purchase this store account holds. */
  private static List<Purchase> queryPurchases(BillingClient c) {
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<List<Purchase>> out = new AtomicReference<>();
    // The code starts at ERROR so a timeout with no callback reads as a failed query.
    int[] code = { BillingResponseCode.ERROR };
    c.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        (r, list) -> {
          code[0] = r.getResponseCode();
          out.set(list);
          done.countDown();
        });
    if (!await(done) || code[0] != BillingResponseCode.OK) {
      unavailable("query-failed", "queryPurchases: " + code[0]);
      return null;
    }
    List<Purchase> l = out.get();
    // An OK answer with a null list counts as owning nothing. The caller then deletes the record.
    return l == null ? Collections.emptyList() : l;
  }

  /** The product as the store sells it, or null with the flags set. */
  private static ProductDetails details(BillingClient c) {
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<ProductDetails> out = new AtomicReference<>();
    int[] code = { BillingResponseCode.ERROR };
    c.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT_ID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()))
            .build(),
        (r, res) -> {
          code[0] = r.getResponseCode();
          List<ProductDetails> l = res == null ? null : res.getProductDetailsList();
          if (l != null && !l.isEmpty()) out.set(l.get(0));
          done.countDown();
        });
    boolean answered = await(done);
    ProductDetails d = out.get();
    if (!answered || code[0] != BillingResponseCode.OK || d == null) {
      unavailable("product-unknown", "productDetails: " + code[0]);
      return null;
    }
    ProductDetails.OneTimePurchaseOfferDetails offer = d.getOneTimePurchaseOfferDetails();
    if (offer != null) price = offer.getFormattedPrice();
    // `available` is true only when a key is compiled in and the store knows the product.
    available = keyOk;                  // available + unconfigured would invite
    reason = keyOk ? "ok" : "unconfigured";   // a purchase this build must refuse
    return d;
  }

  private static boolean await(CountDownLatch done) {
    try { return done.await(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
  }

  private static void unavailable(String token, String detail) {
    available = false;
    reason = keyOk ? token : "unconfigured"; // a missing key outranks any store failure
    Log.i(TAG, "store unavailable (" + token + "): " + detail);
  }

  private static void onPurchasesUpdated(BillingResult r, List<Purchase> list) {
    // Updates that arrive while the plugin is not armed are dropped.
    if (work == null) return;           // cannot unlock with the feature off
    int code = r.getResponseCode();
    String msg = r.getDebugMessage();
    // Moved onto `work` so record writes, sink reports and `buyCb` handling never overlap with
    // refresh() or buy() running there.
    work.execute(() -> handlePurchases(code, msg, list));
  }

  private static void handlePurchases(int code, String msg, List<Purchase> list) {
    if (code == BillingResponseCode.OK && list != null) {
      for (Purchase p : list) {
        if (!p.getProducts().contains(PRODUCT_ID)) continue;
        PurchaseVerifier.Result v = verify(p.getOriginalJson(), p.getSignature());
        if (v == PurchaseVerifier.Result.VALID) {
          acknowledge(client, p);
          writeRecord(p.getOriginalJson(), p.getSignature());
          report(true);
          // The sink is told and the record written before the caller hears ok, so the page never
          // sees success ahead of the unlock.
          finishBuy(code, null);
          return;
        }
        if (v == PurchaseVerifier.Result.PENDING) {
          // Payment has not gone through; nothing unlocks now and no token
          // reaches acknowledge().
          finishPendingBuy();
          return;
        }
        // An unverified purchase never unlocks.
        Log.w(TAG, "purchase did not verify: " + v);
        // Unlike refresh(), this stops at the first matching purchase. A matching purchase that is
        // neither VALID nor PENDING fails the call without looking at the rest of the list.
        finishBuy(BillingResponseCode.ERROR, "this purchase could not be verified");
        return;
      }
    }
    finishBuy(code, msg);
  }

  /** Settles the pending buy() call, if any still is. */
  private static void finishPendingBuy() {
    CallbackContext cb = takeBuyCb();
    if (cb == null) return;
    resolve(cb, false, "pending", "the payment has not gone through yet; the full version unlocks when it does");
  }

  private static void finishBuy(int code, String detail) {
    CallbackContext cb = takeBuyCb();
    if (cb == null) return;             // another path already settled the call
    switch (code) {
      case BillingResponseCode.OK:
        resolve(cb, true, null, null);
        return;
      case BillingResponseCode.FEATURE_NOT_SUPPORTED:
      case BillingResponseCode.SERVICE_DISCONNECTED:
      case BillingResponseCode.SERVICE_UNAVAILABLE:
      case BillingResponseCode.BILLING_UNAVAILABLE:
      case BillingResponseCode.ITEM_UNAVAILABLE:
      case BillingResponseCode.NETWORK_ERROR:
        resolve(cb, false, "unavailable", detail);
        return;
      case BillingResponseCode.USER_CANCELED:
        resolve(cb, false, "cancelled", null);
        return;
      case BillingResponseCode.ITEM_ALREADY_OWNED: {
        // Ownership without a listener callback: re-read the store and
        // succeed if it is real.
        Refresh r = refresh();
        // refresh() itself writes the record and reports true when ownership verifies, so only the
        // answer to the caller is left to do here.
        resolve(cb, r == Refresh.OWNED,
            r == Refresh.OWNED ? null : "unavailable",
            r == Refresh.OWNED ? null : "you own this already, but the store could not confirm it");
        return;
      }
      default:
        resolve(cb, false, "failed", detail);
        return;
    }
  }

  /**
   * Read and clear on the `work` thread only, which is what makes the two settle paths exclusive.
   */
  private static CallbackContext takeBuyCb() {
    CallbackContext cb = buyCb;
    buyCb = null;
    return cb;
  }

  /** Answers a call with {ok, reason?, message?}. */
  private static void resolve(CallbackContext cb, boolean ok, String reasonTag, String message) {
    JSONObject o = new JSONObject();
    try {
      o.put("ok", ok);
      if (reasonTag != null) o.put("reason", reasonTag);
      if (message != null) o.put("message", message);
    } catch (JSONException e) { throw new IllegalStateException(e); }
    cb.success(o);
  }

  private static PurchaseVerifier.Result verify(String json, String sig) {
    return PurchaseVerifier.verify(PLAY_PUBLIC_KEY_BASE64, json, sig, PRODUCT_ID, appCtx.getPackageName());
  }

  private static void report(boolean unlocked) {
    Log.i(TAG, "reporting unlocked=" + unlocked);
    sink.report(unlocked, unlocked ? "purchase" : "none");
  }

  // ---- local purchase record ----
  // The record is re-verified before it is trusted, so the file is a cache,
  // not an authority.

  private static final class Rec {
    final String json, sig;
    Rec(String json, String sig) { this.json = json; this.sig = sig; }
  }

  private static File recordFile() {
    return new File(new File(appCtx.getFilesDir(), RECORD_DIR), RECORD_FILE);
  }

  private static Rec readRecord() {
    File f = recordFile();
    // No record means the startup report is false.
    if (!f.isFile()) return null;
    String txt;
    try { txt = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
    catch (IOException e) { Log.w(TAG, "stored purchase record unreadable: " + e); return null; }
    JSONObject o;
    try { o = new JSONObject(txt); }
    catch (JSONException e) { Log.w(TAG, "stored purchase record damaged: " + e); return null; }
    // An absent field gives null, and either null drops the whole record.
    String json = o.optString("json", null);
    String sig = o.optString("signature", null);
    return json == null || sig == null ? null : new Rec(json, sig);
  }

  private static void writeRecord(String json, String sig) {
    File f = recordFile();
    File dir = f.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      Log.w(TAG, "cannot create " + dir);
      return;
    }
    byte[] bytes = recordBytes(json, sig);
    // The temporary file sits in the same directory, so the rename stays within one filesystem.
    File tmp = new File(f.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(bytes);
      out.getFD().sync();              // the rename below is only as durable as this
    } catch (IOException e) {
      Log.w(TAG, "could not store the purchase record: " + e);
      tmp.delete();
      return;
    }
    if (!tmp.renameTo(f)) {            // a crash mid-write keeps the old record
      Log.w(TAG, "could not replace the purchase record");
      tmp.delete();
    }
  }

  private static byte[] recordBytes(String json, String sig) {
    JSONObject o = new JSONObject();
    try { o.put("json", json); o.put("signature", sig); }
    catch (JSONException e) { throw new IllegalStateException(e); }
    return o.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static void deleteRecord() {
    File f = recordFile();
    // A missing record is not an error; only a delete that fails is logged.
    if (f.isFile() && !f.delete()) Log.w(TAG, "could not drop the purchase record");
  }
}

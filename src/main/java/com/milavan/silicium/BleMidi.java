package com.milavan.silicium;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter: Bluetooth LE MIDI. The host's step function makes every BLE decision: this only gathers
 * the facts (radio, permission, location, foreground, found devices) and runs the plan that comes back.
 */
final class BleMidi {

    /**
     * Scan filter UUID: only devices advertising this service are reported by the scan.
     */
    static final ParcelUuid MIDI_SERVICE = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    private static final String TAG = "SiliciumBle";
    /**
     * Caps both the found map and, loosely, the forwardedAt map, which is cleared once it grows
     * past this size.
     */
    private static final int FOUND_KEPT = 64;

    /** Scan starts are rationed: at most STARTS_PER_WINDOW per START_WINDOW_MS. */
    private static final long START_WINDOW_MS = 30_000;
    /**
     * Example: starts at 0, 5, 10 and 15 s fill the window, so a fifth start wanted at 20 s waits
     * until 30,050 ms.
     */
    private static final int STARTS_PER_WINDOW = 4;
    /** A running scan is taken down and a fresh one begun after this long. */
    private static final long RESTART_MS = 25 * 60_000;
    /** A failed scan is retried this much later. */
    private static final long RETRY_FAILED_MS = 5_000;

    private final Context ctx;
    private final Handler worker;
    private final MidiManager midi;
    private final Host host;

    private BroadcastReceiver receiver;

    private boolean running;
    private boolean foreground = true;
    /**
     * Volatile because isBlocked() may read it off the worker thread; it is written only on the
     * worker.
     */
    private volatile boolean blocked;
    /** Whether a rationale was to be shown when the permission was last asked for; used to
        notice a permanent denial. */
    private boolean rationaleBefore;
    /** Whether the previous answer was a silent denial (denied without a rationale). */
    private boolean silentBefore;
    /** Whether the caller wants the user sent to the settings when the answer is a silent denial. */
    private boolean settingsIfSilent;

    /**
     * What the last plan asked for; "off" means no scan, "fast" means low latency, and any other
     * value means low power.
     */
    private String scanWanted = "off";
    /**
     * What is actually running; it is always "off" or a former value of scanWanted.
     */
    private String scanRunning = "off";
    private long scanStartedAt;
    private final ArrayDeque<Long> scanStarts = new ArrayDeque<>();

    /** Devices seen by the scan, by address, at most FOUND_KEPT of them. */
    private final Map<String, BluetoothDevice> found = new LinkedHashMap<String, BluetoothDevice>() {
        // Insertion order: putting an address again does not move it, so the first one seen is
        // evicted once a 65th distinct address arrives, even if that first device is still
        // advertising.
        @Override protected boolean removeEldestEntry(Map.Entry<String, BluetoothDevice> e) {
            return size() > FOUND_KEPT;
        }
    };

    /** A device keeps advertising; a "found" event is forwarded per address at most this often. */
    private static final long FORWARD_EVERY_MS = 1000;
    /**
     * Worker thread only, like every other mutable field here except blocked.
     */
    private final Map<String, Long> forwardedAt = new HashMap<>();

    /** Open BLE MIDI links, by address. */
    private final Map<String, MidiDevice> links = new HashMap<>();

    /**
     * A single instance, so removeCallbacks(tick) cancels any earlier pending tick.
     */
    private final Runnable tick = () -> step(obj("ev", "tick"));
    /**
     * A single instance, so at most one rescan is ever pending.
     */
    private final Runnable rescan = this::syncScan;

    /** Scan callbacks are handed over to the worker thread. */
    private final ScanCallback scanCb = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult r) {
            worker.post(() -> onFound(r));
        }
        @Override public void onBatchScanResults(List<ScanResult> results) {
            worker.post(() -> { for (ScanResult r : results) onFound(r); });
        }
        @Override public void onScanFailed(int errorCode) {
            worker.post(() -> scanFailed(errorCode));
        }
    };

    BleMidi(Context ctx, Handler worker, MidiManager midi, Host host) {
        // The application context, so this adapter never holds on to an Activity.
        this.ctx = ctx.getApplicationContext();
        this.worker = worker;
        this.midi = midi;
        this.host = host;
    }

    /** The runtime permissions BLE scanning needs on this Android version. */
    static String[] permissions() {
        // From API 31 on, location is neither asked for nor consulted; see locationOn().
        return Build.VERSION.SDK_INT >= 31
            ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
            : new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }

    /** Registers for radio and location mode changes, then reports the initial state. */
    void start() {
        receiver = new BroadcastReceiver() {
            // Broadcasts arrive on the main thread; the state is re-read on the worker.
            @Override public void onReceive(Context c, Intent i) { worker.post(() -> stepEnv()); }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else ctx.registerReceiver(receiver, filter);

        // running is set before the first event, then the order is: running, environment, device
        // inventory.
        worker.post(() -> {
            running = true;
            step(obj("ev", "running", "on", true));
            stepEnv();
            stepDevices();
        });
    }

    void stop() {
        if (receiver != null) ctx.unregisterReceiver(receiver);
        receiver = null;
        worker.post(() -> {
            running = false;

            step(obj("ev", "running", "on", false));
            // Removed after the step, because that step may have posted a new tick.
            worker.removeCallbacks(tick);
            // Copied first, because close() removes entries from links.
            for (String k : new ArrayList<>(links.keySet())) close(k);
        });
    }

    /** Whether the app is in the foreground. */
    void setForeground(boolean fg) {
        worker.post(() -> { foreground = fg; stepEnv(); });
    }

    /** The remembered device names and whether to connect automatically. */
    void setPrefs(JSONArray remembered, boolean auto) {
        worker.post(() -> step(obj("ev", "prefs", "remembered", remembered, "auto", auto)));
    }

    /** Whether the device picker is open. */
    void setDialog(boolean open) {
        worker.post(() -> step(obj("ev", "dialog", "open", open)));
    }

    /** The MIDI device inventory changed. */
    void devicesChanged() {
        worker.post(this::stepDevices);
    }

    boolean granted() {
        for (String p : permissions())
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    boolean isBlocked() { return blocked; }

    private static boolean rationale(Activity a) {
        boolean any = false;
        for (String p : permissions()) any |= a.shouldShowRequestPermissionRationale(p);
        return any;
    }

    /** Right before the permission dialog: records whether a rationale was to be shown and
     *   whether the caller wants the settings on a silent denial. */
    void asking(Activity a, boolean settingsIfSilent) {
        rationaleBefore = rationale(a);
        this.settingsIfSilent = settingsIfSilent;
    }

    /** Called from the activity after an ask. Returns whether the user should be sent to the
     *   settings instead: the answer was a silent denial and the caller asked for that. */
    boolean permissionAnswered(Activity a) {
        // Denied without a rationale: Android did not show (or no longer shows) the dialog
        boolean denied = !granted() && !rationale(a);
        // One silent denial is not yet proof of a permanent block; after a rationale or an
        // earlier silent denial it is
        boolean ever = denied && (rationaleBefore || silentBefore);
        // Example: a first silent denial returns settingsIfSilent but leaves blocked false. A
        // second consecutive one, or one following an ask that showed a rationale, sets blocked.
        silentBefore = denied;
        worker.post(() -> { blocked = ever; stepEnv(); });
        return denied && settingsIfSilent;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    private String radio() {
        BluetoothAdapter a = adapter();
        boolean hw = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (a == null || !hw) return "unsupported";
        return a.isEnabled() ? "on" : "off";
    }

    /** Location service state; from API 31 on it is not consulted. */
    private boolean locationOn() {
        if (Build.VERSION.SDK_INT >= 31) return true;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    private void stepEnv() {
        boolean granted = granted();
        // A grant clears a block
        if (granted) blocked = false;
        // Precedence: granted, then blocked, then ask.
        String perm = granted ? "granted" : blocked ? "blocked" : "ask";
        step(obj(
            "ev", "env", "foreground", foreground, "radio", radio(),
            "permission", perm, "locationOn", locationOn()
        ));
    }

    private void stepDevices() {
        step(obj("ev", "devices", "facts", host.facts()));
    }

    /** Feeds one event to the host and runs the plan it returns: closes, connects, the scan,
     *   the tick timer and the view and relist notifications. */
    private void step(JSONObject ev) {
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so tickMs and the plan's
        // timing stay consistent.
        String json = host.step(ev.toString(), SystemClock.elapsedRealtime());

        List<String> close = new ArrayList<>();
        List<String> connect = new ArrayList<>();
        JSONObject plan;
        try {
            plan = new JSONObject(json);
            // scan, close and connect are required; a plan without them throws. tickMs,
            // viewChanged and relist are optional.
            scanWanted = plan.getString("scan");
            JSONArray a = plan.getJSONArray("close");
            for (int i = 0; i < a.length(); i++) close.add(a.getString(i));
            a = plan.getJSONArray("connect");
            for (int i = 0; i < a.length(); i++) connect.add(a.getString(i));
        } catch (JSONException e) {
            throw new IllegalStateException("BLE plan: " + json, e);
        }

        // closes first, then connects
        for (String a : close) close(a);
        // Closes run first, so an address in both lists ends with a fresh link.
        for (String a : connect) connect(a);

        syncScan();
        // the plan may ask to be stepped again after tickMs
        worker.removeCallbacks(tick);
        // A null or absent tickMs leaves no tick pending.
        if (!plan.isNull("tickMs"))
            worker.postDelayed(tick, plan.optLong("tickMs"));

        if (plan.optBoolean("viewChanged")) host.viewChanged();
        if (plan.optBoolean("relist")) host.devicesStale();
    }

    /** Brings the running scan in line with the wanted one. */
    private void syncScan() {
        worker.removeCallbacks(rescan);
        long now = SystemClock.elapsedRealtime();
        boolean running = !scanRunning.equals("off");
        // A running scan is taken down after RESTART_MS and a fresh one begun in its place.
        boolean stale = running && now - scanStartedAt >= RESTART_MS;
        if (scanWanted.equals(scanRunning) && !stale) {
            // Wakes when the scan turns stale: a scan 10 min old is rescanned in 15 min.
            if (running) worker.postDelayed(rescan, RESTART_MS - (now - scanStartedAt));
            return;
        }

        BluetoothAdapter a = adapter();
        BluetoothLeScanner sc = a == null ? null : a.getBluetoothLeScanner();
        // A mode change, such as fast to low power, stops and then starts again, and that start
        // counts against the ration.
        if (running && sc != null) sc.stopScan(scanCb);
        scanRunning = "off";

        // With no scanner (the radio is off or there is no adapter), nothing is retried here; the
        // next step's syncScan tries again.
        if (scanWanted.equals("off") || sc == null) return;

        // Only starts are rationed: when the window is full, try again once the oldest
        // start has left it. Stopping a scan is never rationed.
        while (!scanStarts.isEmpty() && now - scanStarts.peekFirst() >= START_WINDOW_MS) scanStarts.pollFirst();
        if (scanStarts.size() >= STARTS_PER_WINDOW) {
            worker.postDelayed(rescan, START_WINDOW_MS - (now - scanStarts.peekFirst()) + 50);
            return;
        }

        // "fast" scans with low latency, any other wanted scan with low power
        ScanSettings settings = new ScanSettings.Builder().setScanMode(
            scanWanted.equals("fast") ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER
        ).build();
        // filtered scan: only devices that advertise the MIDI service
        List<ScanFilter> filters = Collections.singletonList(
            new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE).build()
        );
        sc.startScan(filters, settings, scanCb);
        // The start is counted even if the scan later fails through onScanFailed.
        scanStarts.addLast(now);
        scanStartedAt = now;
        scanRunning = scanWanted;
        worker.postDelayed(rescan, RESTART_MS);
    }

    /** The scan failed: it is stopped, marked as not running and tried again after
     *   RETRY_FAILED_MS. */
    private void scanFailed(int error) {
        Log.w(TAG, "scan failed: " + error);
        BluetoothAdapter a = adapter();
        BluetoothLeScanner sc = a == null ? null : a.getBluetoothLeScanner();
        if (sc != null) sc.stopScan(scanCb);
        scanRunning = "off";
        // scanWanted is kept, so the retry starts the same mode and is still subject to rationing.
        worker.removeCallbacks(rescan);
        worker.postDelayed(rescan, RETRY_FAILED_MS);
    }

    /** A scan result: remembered and forwarded as a "found" event, unless the device has no
     *   name or was forwarded less than FORWARD_EVERY_MS ago. */
    private void onFound(ScanResult r) {
        BluetoothDevice d = r.getDevice();
        String addr = d.getAddress();
        ScanRecord rec = r.getScanRecord();
        // The advertised local name first, then the device's name; a nameless device is
        // not news yet.
        String name = rec == null ? null : rec.getDeviceName();
        if (name == null || name.isEmpty()) name = d.getName();
        if (name == null || name.isEmpty()) return;
        // Stored before the throttle check, so connect() always uses the latest device object for
        // the address.
        found.put(addr, d);
        long now = SystemClock.elapsedRealtime();
        Long prev = forwardedAt.get(addr);
        if (prev != null && now - prev < FORWARD_EVERY_MS) return;
        // Clearing everything lets every address forward again at once; this only bounds memory.
        if (forwardedAt.size() > FOUND_KEPT) forwardedAt.clear();
        forwardedAt.put(addr, now);
        step(obj("ev", "found", "name", name, "addr", addr));
    }

    // - connect -

    private void connect(String addr) {
        BluetoothDevice d = found.get(addr);
        if (d == null) {
            // Posted rather than stepped directly, because connect() runs inside step()'s plan
            // loop and a nested step would overwrite its state mid-plan.
            worker.post(() -> step(obj("ev", "openFailed", "addr", addr)));
            return;
        }
        // The callback runs on the worker, so stepping from it does not nest.
        midi.openBluetoothDevice(d, dev -> {
            // The open is asynchronous: it may fail, or the adapter may have stopped meanwhile
            if (dev == null) { step(obj("ev", "openFailed", "addr", addr)); return; }
            if (!running) { drop(addr, dev); return; }
            MidiDevice old = links.put(addr, dev);
            // An address opened twice keeps only the newest link.
            if (old != null && old != dev) drop(addr, old);
            step(obj("ev", "opened", "addr", addr, "deviceId", dev.getInfo().getId()));
        }, worker);
    }

    private void close(String addr) {
        MidiDevice dev = links.remove(addr);
        if (dev != null) drop(addr, dev);
    }

    private static void drop(String addr, MidiDevice dev) {
        try { dev.close(); } catch (IOException e) { Log.w(TAG, "closing the link to " + addr, e); }
    }

    /**
     * Alternating keys and values: keys must be Strings, and an odd count throws.
     */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return o;
    }

    /** What the adapter reaches back for from its owner. */
    interface Host {
        /** The device inventory should be reconciled and relisted. */
        void devicesStale();
        /** The BLE state shown to the user changed. */
        void viewChanged();
        /** The MIDI device inventory as JSON facts. */
        JSONArray facts();
        /** One step of the BLE state machine: event JSON in, plan JSON out. */
        String step(String eventJson, long nowMs);
    }
}

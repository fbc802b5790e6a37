package com.milavan.silicium;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android MIDI device handling for the audio engine: opens and closes devices as the native
 * reconcile plans and attaches them to the engine, and hosts the BLE MIDI adapter.
 * One shared instance per process, see {@link #acquire} and {@link #release}.
 */
final class MidiPlatform {

    private static final String TAG = "SiliciumMidi";

    /** Status reported when a device could not be opened. */
    private static final int OPEN_FAILED = -1;

    /** Worker thread for all device handling and native reconcile calls. */
    private final Handler worker;
    /**
     * Null on devices without MIDI support; every MIDI path then does nothing.
     */
    private final MidiManager midi;
    private final MidiManager.DeviceCallback deviceCb;

    /** The current view, or null. */
    private volatile View view;

    /** Whether the platform is started; written on the worker thread ({start}/{stop}). */
    private boolean live;

    /** Devices held open, by device id. Worker thread only. */
    private final HashMap<Integer, MidiDevice> open = new HashMap<>();

    /** The BLE MIDI adapter; null without a MidiManager. */
    private final BleMidi bleAdapter;

    /** The shared instance. Written only under the class lock (acquire/release). */
    private static MidiPlatform one;

    /** Number of views holding the instance: the first one starts it, the last one stops it. */
    private static int users;

    /** Notifications to the view. */
    interface View {
        /** The MIDI device list changed. */
        void midiDevicesChanged();
        /** The BLE state changed. */
        void bleChanged();
    }

    /** Registers a view; the first one starts the platform, a further one tells BLE that the
     *   dialog is closed. */
    static synchronized MidiPlatform acquire(Context ctx, View view) {
        // Created once and never torn down: the worker thread and the notifier live for the whole
        // process.
        if (one == null) one = new MidiPlatform(ctx);
        one.view = view;
        // A newer view replaces the current one. Start and stop are posted, so they run in acquire
        // and release order on the worker.
        if (users++ == 0) one.worker.post(one::start);
        else if (one.bleAdapter != null) one.bleAdapter.setDialog(false);
        return one;
    }

    /** Unregisters a view; the last one stops the platform. */
    static synchronized void release(View view) {
        // An older view being released does not clear a newer one.
        if (one.view == view) one.view = null;
        if (--users == 0) one.worker.post(one::stop);
    }

    /**
     * @param ctx        any Context; its application context is used
     */
    private MidiPlatform(Context ctx) {
        Context app = ctx.getApplicationContext();
        midi = (MidiManager) app.getSystemService(Context.MIDI_SERVICE);
        HandlerThread ht = new HandlerThread("silicium-midi-fw");
        ht.start();
        worker = new Handler(ht.getLooper());
        // Null together with midi; deviceCb, which uses it, is registered only when midi is
        // non-null.
        bleAdapter = midi == null ? null : new BleMidi(app, worker, midi, new BleMidi.Host() {
            @Override public String step(String event, long nowMs) {
                return AudioEnginePlugin.nativeBleStep(event, nowMs);
            }
            @Override public JSONArray facts() { return deviceFacts(); }
            @Override public void viewChanged() {
                View v = view;
                if (v != null) v.bleChanged();
            }
            @Override public void devicesStale() {
                reconcile();
                tellDevicesChanged();
            }
        });
        // Device callbacks run on the worker thread.
        deviceCb = new MidiManager.DeviceCallback() {
            @Override public void onDeviceAdded(MidiDeviceInfo info) {
                // Callbacks queued before unregistering may still run after stop.
                if (!live) return;
                reconcile();
                tellDevicesChanged();
                bleAdapter.devicesChanged();
            }
            @Override public void onDeviceRemoved(MidiDeviceInfo info) {
                if (!live) return;
                // Closed before reconciling, so the plan is built without the removed device's
                // link.
                closeDevice(info.getId());
                reconcile();
                tellDevicesChanged();
                bleAdapter.devicesChanged();
            }
        };
        startReconcileNotifier();
    }

    /** The BLE MIDI adapter, or null without a MidiManager. */
    BleMidi ble() { return bleAdapter; }

    /**
     * Replies with the device list the native side builds from the current device facts,
     * on the worker thread.
     */
    void listDevices(CallbackContext cb) {
        worker.post(() -> cb.success(AudioEnginePlugin.nativeMidiDeviceList(deviceFacts().toString())));
    }

    /** Registers for device changes, starts BLE and reconciles the devices already present. */
    private void start() {
        live = true;
        if (midi == null) return;
        // Registering before the first reconcile leaves no gap; a device seen by both is
        // reconciled twice, which does no harm.
        registerDeviceCallback(midi, deviceCb, worker);
        bleAdapter.start();
        reconcileBlocking();  // devices present before the callback was registered
    }

    /** Unregisters, stops BLE, detaches and closes every open device, then tells the native
     *   side that all are closed. */
    private void stop() {
        // Cleared first, so queued reconciles and pending open callbacks bail out.
        live = false;
        if (midi == null) return;
        midi.unregisterDeviceCallback(deviceCb);
        bleAdapter.stop();
        for (Map.Entry<Integer, MidiDevice> e : open.entrySet()) {
            // Detached before closing, so the engine stops using the device first.
            AudioEnginePlugin.nativeMidiDetach(e.getKey());
            close(e.getValue());
        }
        open.clear();
        AudioEnginePlugin.nativeMidiAllClosed();
    }

    /** From API 33 on the callback is registered for byte stream devices only. */
    private static void registerDeviceCallback(MidiManager m, MidiManager.DeviceCallback cb,
            Handler worker) {
        // The executor posts to the worker, so callbacks run there on every API level.
        if (Build.VERSION.SDK_INT >= 33)
            m.registerDeviceCallback(MidiManager.TRANSPORT_MIDI_BYTE_STREAM, w -> worker.post(w), cb);
        else
            m.registerDeviceCallback(cb, worker);
    }

    // ---------------------------------------------------------------- reconcile

    /** Daemon thread that waits for native reconcile requests (with a 5 s timeout) and posts a
     *   reconcile for each. */
    private void startReconcileNotifier() {
        Thread notifier = new Thread(() -> {
            // The loop never exits; a timeout just waits again. The daemon flag keeps it from
            // holding the process open.
            while (true)
                if (AudioEnginePlugin.nativeWaitForMidiReconcile(5000)) reconcile();
        }, "midi-reconcile-notifier");
        notifier.setDaemon(true);
        notifier.start();
    }

    /** Posts a reconcile to the worker thread. */
    private void reconcile() {
        worker.post(this::reconcileBlocking);
    }

    private void reconcileBlocking() {
        // re-checked: a queued reconcile may run after stop
        if (!live || midi == null) return;
        // Facts are read fresh each time, so a stale queued reconcile still plans from the present
        // inventory.
        String planJson = AudioEnginePlugin.nativeMidiReconcile(deviceFacts().toString());
        try {
            applyPlan(planJson);
        } catch (JSONException e) {
            // the native side produced the plan: a parse failure is a bug
            throw new IllegalStateException("reconcile plan parse: " + planJson, e);
        }
    }

    private void applyPlan(String planJson) throws JSONException {
        JSONObject plan = new JSONObject(planJson);
        // closes first, then opens
        JSONArray close = plan.optJSONArray("toClose");
        // Closes come before opens, so an id in both lists is reopened fresh.
        if (close != null) for (int i = 0; i < close.length(); i++) closeDevice(close.getInt(i));
        JSONArray opens = plan.optJSONArray("toOpen");
        if (opens != null) for (int i = 0; i < opens.length(); i++) {
            JSONArray o = opens.getJSONArray(i);
            // Each toOpen entry is [id, send, receive], where nonzero means true.
            openDevice(o.getInt(0), o.getInt(1) != 0, o.getInt(2) != 0);
        }
    }

    /** Detaches the device from the engine and closes it, if open. */
    private void closeDevice(int devId) {
        // The native side is told to detach even when this id is not held open.
        AudioEnginePlugin.nativeMidiDetach(devId);
        MidiDevice d = open.remove(devId);
        if (d != null) close(d);
    }

    /** Opens a device and attaches it to the engine with the wanted directions, then reports
     *   the result to the native side. */
    private void openDevice(int devId, boolean wantsSend, boolean wantsReceive) {
        MidiDeviceInfo info = null;
        for (MidiDeviceInfo d : devices(midi))
            if (d.getId() == devId) { info = d; break; }
        if (info == null) { openResult(devId, OPEN_FAILED); return; }  // unplugged in between
        closeDevice(devId);  // any earlier open of this device goes first
        midi.openDevice(info, dev -> {
            if (dev == null) {
                Log.w(TAG, "[midi] open of " + devId + " failed");
                openResult(devId, OPEN_FAILED);
                return;
            }
            if (!live) { close(dev); return; }  // stopped meanwhile
            int status = AudioEnginePlugin.nativeMidiAttach(dev, devId, wantsSend, wantsReceive);
            // A negative status means refused; zero or more means attached. Both are reported.
            if (status < 0) { close(dev); openResult(devId, status); return; }  // refused by the engine
            // Replaces any open of the same id that completed meanwhile.
            MidiDevice replaced = open.put(devId, dev);
            if (replaced != null) close(replaced);
            openResult(devId, status);
        }, worker);
    }

    /** Reports an open result to the native side, which tells whether the view needs to know. */
    private void openResult(int devId, int status) {
        if (AudioEnginePlugin.nativeMidiOpenResult(devId, status)) tellDevicesChanged();
    }

    private static void close(MidiDevice d) {
        try { d.close(); } catch (IOException e) { /* ignored */ }
    }

    private void tellDevicesChanged() {
        View v = view;
        if (v != null) v.midiDevicesChanged();
    }

    private static Collection<MidiDeviceInfo> devices(MidiManager m) {
        // From API 33 on, the list matches the byte-stream-only callback registration.
        return Build.VERSION.SDK_INT >= 33
            ? m.getDevicesForTransport(MidiManager.TRANSPORT_MIDI_BYTE_STREAM)
            : Arrays.asList(m.getDevices());
    }

    /** All MIDI devices Android currently offers, as JSON facts. */
    private JSONArray deviceFacts() {
        JSONArray list = new JSONArray();
        if (midi == null) return list;
        for (MidiDeviceInfo d : devices(midi)) {
            Bundle p = d.getProperties();
            JSONObject o = new JSONObject();
            try {
                o.put("id", d.getId());
                // A missing property comes back null, and org.json then omits the key.
                o.put("name", p.getString(MidiDeviceInfo.PROPERTY_NAME));
                o.put("product", p.getString(MidiDeviceInfo.PROPERTY_PRODUCT));
                o.put("manufacturer", p.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER));
                o.put("serial", p.getString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER));
                o.put("inputPorts", d.getInputPortCount());
                o.put("outputPorts", d.getOutputPortCount());
                o.put("bluetooth", d.getType() == MidiDeviceInfo.TYPE_BLUETOOTH);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            list.put(o);
        }
        return list;
    }

}

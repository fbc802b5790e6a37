// Stand-in for the native audio engine libsilicium_audio_engine, which can't be had here: a
// Robolectric shadow of AudioEnginePlugin's natives. Plain state in memory; every answer is derived
// from what earlier calls put in; blocking waits block until their event or their timeout; no real
// audio (silence or a plain tone where frames or a WAV are asked for). The engine's own project
// format is not known, so the page's project and edit JSON is kept as opaque text.
package com.milavan.silicium;

import android.media.midi.MidiDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Answers each engine call from static fields under the class's monitor, which the await helper
 * also waits on, so waits for stream, stats, transport, preview and MIDI events wake when another
 * call sets their flag and notifies. The project store is the page's project text plus a list of
 * edit strings: an edit pushes a snapshot of both onto the undo stack, and each change raises a
 * generation counter and records which view changed, so a changed-views query reads every entry
 * after the generation it names. Drained recordings become edits, and the note list for exports,
 * offline renders and stem plans is read back from those edits.
 */
@Implements(AudioEnginePlugin.class)
@SuppressWarnings("unused")
public class ShadowAudioEngine {

    private static final int PLAYING = 1;
    private static final int SONG = 2;
    private static final int BPM = 120;

    // ---- stream ----
    private static int srHint;
    private static int bufMult = 2;
    private static boolean streamOpen;
    private static boolean streamPaused;
    private static boolean zombie;
    private static long sampleBase;
    private static long runningSince;
    private static int streamRestarts;
    private static boolean streamEvent;
    private static String outputKey = "";
    private static final Map<Integer, JSONObject> outputs = new TreeMap<>();

    // ---- stats: streams, triggers, note-offs, edits, MIDI in, MIDI out, persists, trims ----
    private static final int[] stats = new int[8];
    private static int statsVersion;
    private static int statsPushed = -1;

    // ---- voices ----
    private static final class Voice {
        final String pad;
        final int note;
        final float peak;
        final long gateOffAt;
        boolean latched;

        Voice(String pad, int note, float peak, long gateOffAt) {
            this.pad = pad;
            this.note = note;
            this.peak = peak;
            this.gateOffAt = gateOffAt;
        }
    }

    private static final List<Voice> voices = new ArrayList<>();
    private static float nextVelocity = 1f;
    private static int kbHold;
    private static final Map<String, Object> params = new TreeMap<>();
    private static final Map<String, Float> lastPeak = new HashMap<>();

    // ---- transport ----
    private static int transport;
    private static int transportAwaited;
    private static long playStarted;
    private static long playheadBase;
    private static int fences;
    private static String queuedPattern = "";

    // ---- recording ----
    private static final List<JSONObject> recordOpen = new ArrayList<>();
    private static final List<JSONObject> recorded = new ArrayList<>();

    // ---- project store ----
    private static String project;
    private static final List<String> edits = new ArrayList<>();
    private static final ArrayDeque<Object[]> undo = new ArrayDeque<>();
    private static final ArrayDeque<Object[]> redo = new ArrayDeque<>();
    private static long generation;
    private static long savedGeneration;
    private static final TreeMap<Long, String> changes = new TreeMap<>();
    private static String preview;
    private static byte[] held;

    // ---- state directories, persistence and licence ----
    private static File stateDir;
    private static File samplesDir;
    private static boolean persistPaused;
    private static boolean backgrounded;
    private static String saveFailure = "";
    private static long trialStart;
    private static boolean purchased;
    private static String purchaseSource = "none";
    private static String licenceOverride = "";

    // ---- diagnostics and memory ----
    private static final List<JSONObject> incidents = new ArrayList<>();
    private static final Set<String> dismissedExits = new LinkedHashSet<>();
    private static int trimBeats;

    // ---- MIDI ----
    private static final Map<Integer, MidiDevice> attached = new TreeMap<>();
    private static final Map<Integer, Integer> openResults = new TreeMap<>();
    private static boolean reconcileWanted;
    private static final List<Integer> midiIn = new ArrayList<>();
    private static boolean midiInput;
    private static final List<Float> midiUi = new ArrayList<>();
    private static JSONObject learn;
    private static boolean learnListenAll;
    private static final Map<String, JSONObject> bindings = new TreeMap<>();
    private static boolean captureArmed;
    private static boolean handoffArmed;
    private static final List<String> capture = new ArrayList<>();
    private static final List<String> handoff = new ArrayList<>();
    private static final Map<Integer, Integer> routes = new HashMap<>();

    // ---- BLE ----
    private static final JSONObject ble = new JSONObject();

    // ---- samples, previews, offline ----
    private static final Map<String, float[]> samples = new LinkedHashMap<>();
    private static String audition = "";
    private static long previewToken;
    private static String previewState = "{\"state\":\"idle\"}";
    private static boolean previewEvent;
    private static float offlineRate;
    private static long offlineLength;
    private static long offlineProgress;
    private static final List<long[]> offlineNotes = new ArrayList<>();
    private static final Map<String, Object> offlineSettings = new TreeMap<>();
    private static FileOutputStream bounce;
    private static long bounceTotal;
    private static long bounceDone;
    private static int bounceBits;
    private static float bounceRate;
    private static float captureSeconds;
    private static long captureFrom = -1;

    // ---------------------------------------------------------------- helpers

    private static final Object lock = ShadowAudioEngine.class;

    private static long nowSample() {
        return sampleBase + (streamOpen && !streamPaused && !zombie
                ? (System.nanoTime() - runningSince) * sampleRateNow() / 1_000_000_000L : 0);
    }

    /** Folds the running time into the base before the stream's state changes. */
    private static void streamChanging() {
        sampleBase = nowSample();
        runningSince = System.nanoTime();
    }

    private static int sampleRateNow() { return srHint > 0 ? srHint : 48000; }

    private static void bump(int counter) {
        stats[counter]++;
        statsVersion++;
        lock.notifyAll();
    }

    /** Blocks until ready or the timeout; the caller holds the lock. */
    private static boolean await(BooleanSupplier ready, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!ready.getAsBoolean()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                lock.wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    private static long changed(String view) {
        generation++;
        changes.put(generation, view);
        lock.notifyAll();
        return generation;
    }

    private static void remember() {
        undo.push(new Object[] {project, new ArrayList<>(edits)});
        redo.clear();
    }

    private static boolean current(Object[] state) {
        return state != null && Objects.equals(state[0], project) && state[1].equals(edits);
    }

    @SuppressWarnings("unchecked")
    private static void restore(Object[] state) {
        project = (String) state[0];
        edits.clear();
        edits.addAll((List<String>) state[1]);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static String saved() {
        return obj("project", project == null ? JSONObject.NULL : project,
                "edits", new JSONArray(edits)).toString();
    }

    private static void load(String text) throws JSONException {
        JSONObject o = new JSONObject(text);
        remember();
        project = o.isNull("project") ? null : o.getString("project");
        edits.clear();
        JSONArray e = o.optJSONArray("edits");
        if (e != null) for (int i = 0; i < e.length(); i++) edits.add(e.getString(i));
    }

    /** The descriptor with that number, for the JVM's streams. */
    static FileDescriptor descriptor(int fd) {
        try {
            FileDescriptor d = new FileDescriptor();
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            f.setInt(d, fd);
            return d;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a descriptor the engine now owns to its end, and closes it. */
    private static byte[] readFd(int fd) throws IOException {
        try (FileInputStream in = new FileInputStream(descriptor(fd))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static void writeFd(int fd, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(descriptor(fd))) {
            out.write(bytes);
        }
    }

    private static byte[] input(int fd, byte[] bytes) {
        try {
            return fd >= 0 ? readFd(fd) : bytes;
        } catch (IOException e) {
            throw new IllegalStateException("read failed: " + e.getMessage(), e);
        }
    }

    /** The PCM frames of a WAV (first channel, as floats), or null when it is no WAV. */
    private static float[] pcm(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (b.length < 44 || bb.getInt(0) != 0x46464952 || bb.getInt(8) != 0x45564157) return null;
        int channels = 1, bits = 16;
        for (int p = 12; p + 8 <= b.length; ) {
            int id = bb.getInt(p), size = bb.getInt(p + 4);
            if (id == 0x20746d66) {
                channels = bb.getShort(p + 10);
                bits = bb.getShort(p + 22);
            } else if (id == 0x61746164) {
                int step = channels * bits / 8;
                int n = Math.max(0, Math.min(size, b.length - p - 8)) / step;
                float[] out = new float[n];
                for (int i = 0; i < n; i++) {
                    int at = p + 8 + i * step;
                    out[i] = bits == 16 ? bb.getShort(at) / 32768f
                            : bits == 32 ? bb.getFloat(at) : ((b[at] & 0xff) - 128) / 128f;
                }
                return out;
            }
            p += 8 + size + (size & 1);
        }
        return null;
    }

    /** A 16-bit mono PCM WAV header for the given number of frames. */
    private static byte[] wavHeader(long frames, int rate, int bits) {
        int bytesPer = bits / 8;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(0x46464952).putInt((int) (36 + frames * bytesPer)).putInt(0x45564157);
        h.putInt(0x20746d66).putInt(16).putShort((short) (bits == 32 ? 3 : 1)).putShort((short) 1)
                .putInt(rate).putInt(rate * bytesPer).putShort((short) bytesPer).putShort((short) bits);
        h.putInt(0x61746164).putInt((int) (frames * bytesPer));
        return h.array();
    }

    /** Silence, or a plain 440 Hz tone where notes sound, as PCM bytes. */
    private static byte[] frames(long from, long count, int rate, int bits, List<long[]> notes) {
        int bytesPer = bits / 8;
        ByteBuffer out = ByteBuffer.allocate((int) (count * bytesPer)).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = from; i < from + count; i++) {
            float v = 0;
            for (long[] n : notes) {
                if (i >= n[0] && (n[1] <= n[0] || i < n[1])) v = (float) (0.25 * Math.sin(2 * Math.PI * 440 * i / rate));
            }
            if (bits == 32) out.putFloat(v);
            else out.putShort((short) (v * 32767));
        }
        return out.array();
    }

    private static void writeWav(File f, long frames, int rate, List<long[]> notes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(wavHeader(frames, rate, 16));
            out.write(frames(0, frames, rate, 16, notes));
        }
    }

    private static float[] tone(float rate, float velocity, int n) {
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = (float) (velocity * 0.5 * Math.sin(2 * Math.PI * 440 * i / rate));
        return out;
    }

    /**
     * For a fresh page in the tests: the engine's state goes, but the process setup (directories,
     * trial start) stays, as the app's own static state does.
     */
    public static synchronized void reset() {
        srHint = 0;
        bufMult = 2;
        streamOpen = streamPaused = zombie = false;
        sampleBase = 0;
        outputKey = "";
        Arrays.fill(stats, 0);
        statsVersion++;
        voices.clear();
        nextVelocity = 1f;
        kbHold = 0;
        params.clear();
        lastPeak.clear();
        transport = 0;
        playheadBase = 0;
        recordOpen.clear();
        recorded.clear();
        project = null;
        edits.clear();
        undo.clear();
        redo.clear();
        generation = savedGeneration = 0;
        changes.clear();
        persistPaused = false;
        saveFailure = "";
        purchased = false;
        purchaseSource = "none";
        licenceOverride = "";
        incidents.clear();
        dismissedExits.clear();
        trimBeats = 0;
        openResults.clear();
        learn = null;
        learnListenAll = false;
        bindings.clear();
        capture.clear();
        handoff.clear();
        midiIn.clear();
        midiUi.clear();
        routes.clear();
        found.clear();
        links.clear();
        connecting.clear();
        remembered.clear();
        bleDialog = bleAuto = false;
    }

    // ---------------------------------------------------------------- engine control

    @Implementation
    protected static synchronized void nativeSetStateDir(String dir, long buildId, String samples) {
        stateDir = new File(dir);
        samplesDir = new File(samples);
        File trial = new File(stateDir, "trial_start");
        try {
            if (trial.isFile()) {
                trialStart = Long.parseLong(new String(Files.readAllBytes(trial.toPath()), StandardCharsets.UTF_8).trim());
            } else {
                trialStart = System.currentTimeMillis();
                Files.write(trial.toPath(), String.valueOf(trialStart).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | NumberFormatException e) {
            trialStart = System.currentTimeMillis();
        }
    }

    @Implementation
    protected static synchronized void nativeConfigure(int perf, int sharing, int mult, int hint) {
        streamChanging();
        bufMult = mult > 0 ? mult : 2;
        srHint = hint;
    }

    /** Opens the stream; answers its buffer size in frames. */
    @Implementation
    protected static synchronized int nativeInit() {
        streamChanging();
        if (!streamOpen) bump(0);
        streamOpen = true;
        return 96 * bufMult;
    }

    @Implementation
    protected static synchronized int nativeSampleRate() { return sampleRateNow(); }

    @Implementation
    protected static synchronized long nativeCurrentSample() { return nowSample(); }

    @Implementation
    protected static synchronized void nativeShutdown() {
        streamChanging();
        streamOpen = false;
        voices.clear();
    }

    @Implementation
    protected static synchronized void nativeRequestStreamPause() {
        streamChanging();
        streamOpen = false;
    }

    @Implementation
    protected static synchronized void nativeSetStreamPaused(int paused) {
        streamChanging();
        streamPaused = paused != 0;
    }

    @Implementation
    protected static synchronized void nativeDebugZombieStream(boolean stall) {
        streamChanging();
        zombie = stall;
    }

    @Implementation
    protected static synchronized int nativeRestart() {
        streamChanging();
        streamOpen = true;
        zombie = false;
        streamRestarts++;
        bump(0);
        return streamRestarts;
    }

    @Implementation
    protected static synchronized int nativeReopenStream() {
        int n = nativeRestart();
        streamEvent = true;
        lock.notifyAll();
        return n;
    }

    @Implementation
    protected static synchronized boolean nativeWaitForStreamEvent(int timeoutMs) {
        boolean fired = await(() -> streamEvent, timeoutMs);
        streamEvent = false;
        return fired;
    }

    @Implementation
    protected static synchronized String nativeStreamRestartEvent() {
        return new JSONArray().put(obj("event", "streamRestart", "restarts", streamRestarts,
                "sampleRate", sampleRateNow(), "output", outputKey)).toString();
    }

    @Implementation
    protected static synchronized int[] nativeGetStats() { return stats.clone(); }

    @Implementation
    protected static synchronized void nativeStatsPushForget() { statsPushed = -1; }

    @Implementation
    protected static synchronized int[] nativeAwaitStatsPush(int timeoutMs) {
        if (!await(() -> statsVersion != statsPushed, timeoutMs)) return new int[0];
        statsPushed = statsVersion;
        return stats.clone();
    }

    @Implementation
    protected static synchronized String nativeAudioDevices(String event, String factsJson) {
        JSONArray events = new JSONArray();
        try {
            JSONObject facts = new JSONObject(factsJson);
            JSONArray rows = facts.getJSONArray("rows");
            outputs.clear();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                outputs.put(r.getInt("id"), r);
            }
            JSONArray added = facts.getJSONArray("added");
            for (int i = 0; i < added.length(); i++) events.put(obj("event", "added", "id", added.getJSONObject(i).getInt("id")));
            JSONArray removed = facts.getJSONArray("removed");
            for (int i = 0; i < removed.length(); i++) events.put(obj("event", "removed", "id", removed.getInt(i)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return events.toString();
    }

    @Implementation
    protected static synchronized String nativeAudioOutputs() {
        JSONArray out = new JSONArray();
        for (JSONObject r : outputs.values()) {
            String key = "out:" + r.optInt("id");
            out.put(obj("key", key, "name", r.optString("name", "type " + r.optInt("type")),
                    "type", r.optInt("type"), "selected", key.equals(outputKey)));
        }
        return out.toString();
    }

    @Implementation
    protected static synchronized void nativeSetAudioOutputKey(String key) { outputKey = key; }

    @Implementation
    protected static synchronized void nativeSetBackgrounded(int on) { backgrounded = on != 0; }

    // ---------------------------------------------------------------- playing

    private static boolean sounding(Voice v, long now) {
        return v.gateOffAt <= 0 || now < v.gateOffAt;
    }

    @Implementation
    protected static synchronized void nativeTrigger(int deck, String pad, long atSample, long gateOffAt, float velocity,
            int note, boolean portamento, int portaFrom, String audSlot, int audStep) {
        float peak = Math.max(0f, Math.min(1f, velocity * nextVelocity));
        nextVelocity = 1f;
        voices.add(new Voice(deck + ":" + pad, note, peak, gateOffAt > atSample ? gateOffAt : 0));
        lastPeak.put(pad, peak);
        params.put(deck + ":" + pad + ":lastTrigger", obj("note", note, "portamento", portamento,
                "portaFrom", portaFrom, "audSlot", audSlot, "audStep", audStep));
        bump(1);
    }

    @Implementation
    protected static synchronized void nativeNoteOff(int deck, String pad, long atSample, int note) {
        boolean hold = (kbHold & (1 << deck)) != 0;
        for (Iterator<Voice> it = voices.iterator(); it.hasNext(); ) {
            Voice v = it.next();
            if (!v.pad.equals(deck + ":" + pad) || v.note != note) continue;
            if (hold) v.latched = true;
            else it.remove();
        }
        bump(2);
    }

    @Implementation
    protected static synchronized void nativeAllNotesOff(int deck, int rampSamples) {
        voices.removeIf(v -> v.pad.startsWith(deck + ":"));
        bump(2);
    }

    @Implementation
    protected static synchronized void nativeAuditionVoice(String slot, int offset) {
        long now = nowSample();
        voices.add(new Voice("audition:" + slot, 60 + offset, 0.8f, now + sampleRateNow() / 2));
        bump(1);
    }

    @Implementation
    protected static synchronized float nativePadPeak(String slot) {
        long now = nowSample();
        float peak = 0;
        for (Voice v : voices) {
            if (sounding(v, now) && v.pad.substring(v.pad.indexOf(':') + 1).equals(slot)) peak = Math.max(peak, v.peak);
        }
        return peak;
    }

    @Implementation
    protected static synchronized float nativeMasterPeak() {
        long now = nowSample();
        float peak = 0;
        for (Voice v : voices) if (sounding(v, now)) peak = Math.max(peak, v.peak);
        return Math.min(1f, peak);
    }

    @Implementation
    protected static synchronized void nativeSetNoteVelocity(float velocity) { nextVelocity = velocity; }

    @Implementation
    protected static synchronized void nativeSetKbHold(int gateBits) { kbHold = gateBits; }

    @Implementation
    protected static synchronized void nativeReleaseKbLatched() {
        voices.removeIf(v -> v.latched);
    }

    private static void param(String key, Object value) {
        params.put(key, value);
    }

    @Implementation
    protected static synchronized void nativeSetPadParamAt(int deck, String pad, int id, float v, long at) {
        param(deck + ":" + pad + ":" + id, v);
    }

    @Implementation
    protected static synchronized void nativeSetPadParamRamp(int deck, String pad, int id, float v, int ramp) {
        param(deck + ":" + pad + ":" + id, v);
    }

    @Implementation
    protected static synchronized void nativeSetParamTouch(int deck, String pad, int id, int touched) {
        param(deck + ":" + pad + ":" + id + ":touched", touched != 0);
    }

    @Implementation
    protected static synchronized void nativeLfoTrigger(int slot, String jobId) { param("lfo:" + slot, jobId); }

    @Implementation
    protected static synchronized void nativePreviewKitFxParam(String kit, int id, float v) { param("kitfx:" + kit + ":" + id, v); }

    @Implementation
    protected static synchronized void nativeClearMasterFx(int slot) {
        params.keySet().removeIf(k -> k.startsWith("masterfx:" + slot));
        param("masterfx:" + slot, "cleared");
    }

    @Implementation
    protected static synchronized void nativeSetLfoQuality(int level) { param("lfoQuality", level); }

    @Implementation
    protected static synchronized void nativeHandoverToKit(String kit) { param("kit", kit); }

    @Implementation
    protected static synchronized void nativeSetUiSelection(String pad, int step, boolean rec, boolean learnOn, boolean silent) {
        param("selection", obj("pad", pad, "step", step, "rec", rec, "learn", learnOn, "silent", silent));
    }

    // ---------------------------------------------------------------- transport

    @Implementation
    protected static int nativeTransportStatePlaying() { return PLAYING; }

    @Implementation
    protected static int nativeTransportStateSong() { return SONG; }

    private static void transport(int state) {
        transport = state;
        lock.notifyAll();
    }

    @Implementation
    protected static synchronized int nativeAwaitTransportState(int timeoutMs) {
        await(() -> transport != transportAwaited, timeoutMs);
        transportAwaited = transport;
        return transport;
    }

    @Implementation
    protected static synchronized boolean nativeTransportPlaying() { return (transport & PLAYING) != 0; }

    @Implementation
    protected static synchronized void nativeTransportPlay(long at, boolean looping) {
        if ((transport & PLAYING) == 0) playStarted = System.nanoTime();
        transport(transport | PLAYING);
    }

    private static long playhead() {
        return playheadBase + ((transport & PLAYING) != 0 ? (System.nanoTime() - playStarted) / 1_000_000L : 0);
    }

    @Implementation
    protected static synchronized void nativeTransportStop() {
        playheadBase = playhead();
        transport(transport & ~PLAYING);
    }

    @Implementation
    protected static synchronized void nativeTransportStopToTop() {
        playheadBase = 0;
        transport(transport & ~PLAYING);
    }

    @Implementation
    protected static synchronized void nativeTransportSetSongPointer(String fromMode) { transport(transport | SONG); }

    @Implementation
    protected static synchronized void nativeTransportLeaveSongMode() { transport(transport & ~SONG); }

    @Implementation
    protected static synchronized int nativeTransportFence() { return ++fences; }

    @Implementation
    protected static synchronized void nativeTransportQueuePattern(String pad, int length) {
        queuedPattern = pad + ":" + length;
    }

    /** [bar, beat, sixteenth] at 120 bpm in 4/4, from the time played. */
    @Implementation
    protected static synchronized int[] nativeTransportPlayhead() {
        long sixteenths = playhead() * BPM * 4 / 60_000;
        return new int[] {(int) (sixteenths / 16), (int) (sixteenths / 4 % 4), (int) (sixteenths % 4)};
    }

    /** A lasting loss stops the transport and gives focus up; a passing one is ridden out. */
    @Implementation
    protected static synchronized boolean nativeAudioFocusChange(int change) {
        if (change != android.media.AudioManager.AUDIOFOCUS_LOSS) return false;
        nativeTransportStop();
        return true;
    }

    @Implementation
    protected static synchronized String nativeRemoteButton(long action) {
        String what = action == android.media.session.PlaybackState.ACTION_PLAY ? "play"
                : action == android.media.session.PlaybackState.ACTION_PAUSE ? "pause"
                : action == android.media.session.PlaybackState.ACTION_STOP ? "stop" : "";
        return what.isEmpty() ? "" : obj("remote", what, "source", "button").toString();
    }

    @Implementation
    protected static synchronized String nativeRemoteKey(int keyCode) {
        String what;
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_MEDIA_PLAY: what = "play"; break;
            case android.view.KeyEvent.KEYCODE_MEDIA_PAUSE: what = "pause"; break;
            case android.view.KeyEvent.KEYCODE_MEDIA_STOP: what = "stop"; break;
            case android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case android.view.KeyEvent.KEYCODE_HEADSETHOOK:
                what = (transport & PLAYING) != 0 ? "stop" : "play";
                break;
            default: what = "";
        }
        return what.isEmpty() ? "" : obj("remote", what, "source", "key", "keyCode", keyCode).toString();
    }

    // ---------------------------------------------------------------- recording

    @Implementation
    protected static synchronized void nativeSetRecordConfig(boolean quantize, int latency, boolean overdub) {
        params.put("record", obj("quantize", quantize, "latency", latency, "overdub", overdub));
    }

    @Implementation
    protected static synchronized void nativeSetMetronomeConfig(boolean on, boolean precount, float level, boolean accent) {
        params.put("metronome", obj("on", on, "precount", precount, "level", level, "accent", accent));
    }

    @Implementation
    protected static synchronized void nativeRecordNoteOn(String pad, int note, float velocity, float lateMs) {
        long at = nowSample() - (long) (lateMs * sampleRateNow() / 1000);
        recordOpen.add(obj("pad", pad, "note", note, "velocity", velocity, "start", at));
    }

    @Implementation
    protected static synchronized void nativeRecordNoteOff(String pad, int note) {
        for (Iterator<JSONObject> it = recordOpen.iterator(); it.hasNext(); ) {
            JSONObject o = it.next();
            if (o.optString("pad").equals(pad) && o.optInt("note", -1) == note) {
                it.remove();
                recorded.add(close(o));
            }
        }
    }

    private static JSONObject close(JSONObject o) {
        try {
            if (o.has("note")) o.put("length", Math.max(1, nowSample() - o.getLong("start")));
            else o.put("end", nowSample());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    @Implementation
    protected static synchronized void nativeRecordParamPoint(String pad, int paramId, float value) {
        for (JSONObject o : recordOpen) {
            if (o.optString("pad").equals(pad) && o.optInt("param", -1) == paramId) {
                o.optJSONArray("points").put((Object) value);
                return;
            }
        }
        recordOpen.add(obj("pad", pad, "param", paramId, "points", new JSONArray().put((Object) value), "start", nowSample()));
    }

    @Implementation
    protected static synchronized void nativeRecordParamEnd(String pad, int paramId) {
        for (Iterator<JSONObject> it = recordOpen.iterator(); it.hasNext(); ) {
            JSONObject o = it.next();
            if (o.optString("pad").equals(pad) && o.optInt("param", -1) == paramId) {
                it.remove();
                recorded.add(close(o));
            }
        }
    }

    @Implementation
    protected static synchronized void nativeRecordEndAll() {
        for (JSONObject o : recordOpen) recorded.add(close(o));
        recordOpen.clear();
    }

    @Implementation
    protected static synchronized void nativeTestRecordNoteAt(String pad, int note, int start, float velocity, int size) {
        recorded.add(obj("pad", pad, "note", note, "velocity", velocity, "start", start, "length", size));
    }

    /** Moves the finished recordings into the project store, as one change. */
    @Implementation
    protected static synchronized long nativeDrainRecordedEdits() {
        int n = recorded.size();
        if (n == 0) return 0;
        remember();
        for (JSONObject o : recorded) edits.add(obj("recorded", o).toString());
        recorded.clear();
        changed("record");
        bump(3);
        return n;
    }

    // ---------------------------------------------------------------- project store

    @Implementation
    protected static synchronized String nativeLoadProject(String text) {
        remember();
        project = text;
        edits.clear();
        savedGeneration = changed("project");
        return obj("ok", true, "generation", generation, "bytes", text.length()).toString();
    }

    @Implementation
    protected static synchronized long nativeApplyEdit(String edit) {
        remember();
        edits.add(edit);
        bump(3);
        return changed("edit");
    }

    @Implementation
    protected static synchronized void nativeCheckpoint() {
        undo.push(new Object[] {project, new ArrayList<>(edits)});
    }

    @Implementation
    protected static synchronized int nativeUndo() {
        // A checkpoint's step and the next edit's hold the same state: skip those that would change nothing.
        while (current(undo.peek())) undo.pop();
        if (undo.isEmpty()) return 0;
        redo.push(new Object[] {project, new ArrayList<>(edits)});
        restore(undo.pop());
        changed("undo");
        return 1;
    }

    @Implementation
    protected static synchronized int nativeRedo() {
        if (redo.isEmpty()) return 0;
        undo.push(new Object[] {project, new ArrayList<>(edits)});
        restore(redo.pop());
        changed("redo");
        return 1;
    }

    @Implementation
    protected static synchronized long nativeGeneration() { return generation; }

    @Implementation
    protected static synchronized String nativeSnapshot(String view) {
        return obj("view", view, "generation", generation, "project", project == null ? JSONObject.NULL : project,
                "edits", new JSONArray(edits), "params", new JSONObject(params),
                "transport", obj("state", transport, "queued", queuedPattern), "backgrounded", backgrounded).toString();
    }

    @Implementation
    protected static synchronized String nativeChangedViews(long since, String handlers) {
        Set<String> views = new LinkedHashSet<>(changes.tailMap(since, false).values());
        return obj("since", since, "generation", generation, "views", new JSONArray(views)).toString();
    }

    private static JSONArray notesOf(String pad) {
        JSONArray out = new JSONArray();
        for (String e : edits) {
            JSONObject r = null;
            try {
                r = new JSONObject(e).optJSONObject("recorded");
            } catch (JSONException ignored) {
                // an edit of the page's own form
            }
            if (r != null && r.has("note") && (pad.isEmpty() || pad.equals(r.optString("pad")))) out.put(r);
        }
        return out;
    }

    @Implementation
    protected static synchronized String nativeContent(String pad, String pattern) {
        return obj("pad", pad, "pattern", pattern, "notes", notesOf(pad)).toString();
    }

    @Implementation
    protected static synchronized String nativeTransposeRange(String pad, String pattern) {
        JSONArray notes = notesOf(pad);
        int lo = 127, hi = 0;
        for (int i = 0; i < notes.length(); i++) {
            int n = notes.optJSONObject(i).optInt("note");
            lo = Math.min(lo, n);
            hi = Math.max(hi, n);
        }
        return notes.length() == 0 ? obj("pad", pad, "down", 0, "up", 0).toString()
                : obj("pad", pad, "down", -lo, "up", 127 - hi).toString();
    }

    @Implementation
    protected static synchronized String nativeMeasureVoiceLevel(String pad) {
        return obj("pad", pad, "peak", lastPeak.getOrDefault(pad, 0f)).toString();
    }

    @Implementation
    protected static synchronized String nativeRandomize(String request) {
        remember();
        edits.add(obj("randomize", request).toString());
        return obj("generation", changed("randomize")).toString();
    }

    @Implementation
    protected static synchronized String nativeDemoStatus() {
        return obj("loaded", project != null, "edits", edits.size(), "unlocked", purchased).toString();
    }

    @Implementation
    protected static synchronized String nativeSaveProject() { return saved(); }

    @Implementation
    protected static synchronized String nativeUnsavedChanges() { return String.valueOf(generation != savedGeneration); }

    @Implementation
    protected static synchronized String nativeProjectSaveCommitted() {
        savedGeneration = generation;
        return obj("savedGeneration", savedGeneration).toString();
    }

    // ---------------------------------------------------------------- persistence and recovery

    private static File persisted() { return new File(stateDir, "project.json"); }

    private static File pins() { return new File(stateDir, "pins"); }

    @Implementation
    protected static synchronized String nativePersistSave(int fresh) {
        if (project == null && edits.isEmpty()) {
            saveFailure = "nothing to save: no project is loaded";
            return obj("ok", false, "error", saveFailure).toString();
        }
        byte[] bytes = saved().getBytes(StandardCharsets.UTF_8);
        try {
            File f = persisted();
            if (fresh != 0 && f.isFile()) {
                pins().mkdirs();
                Files.move(f.toPath(), new File(pins(), "pin-" + generation + "-" + System.currentTimeMillis() + ".json").toPath());
            }
            Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            saveFailure = "save failed: " + e.getMessage();
            return obj("ok", false, "error", saveFailure).toString();
        }
        bump(6);
        return obj("ok", true, "bytes", bytes.length, "fresh", fresh != 0).toString();
    }

    @Implementation
    protected static synchronized String nativePersistVerify() {
        try {
            String on = new String(Files.readAllBytes(persisted().toPath()), StandardCharsets.UTF_8);
            return obj("ok", on.equals(saved()), "bytes", on.length()).toString();
        } catch (IOException e) {
            return obj("ok", false, "error", "no saved file").toString();
        }
    }

    @Implementation
    protected static synchronized String nativePersistLoad() {
        try {
            load(new String(Files.readAllBytes(persisted().toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return obj("ok", false, "error", "cannot load: " + e.getMessage()).toString();
        }
        savedGeneration = changed("project");
        return obj("ok", true, "generation", generation).toString();
    }

    @Implementation
    protected static synchronized void nativePersistOnPause() {
        if (!persistPaused && (project != null || !edits.isEmpty())) nativePersistSave(0);
    }

    @Implementation
    protected static synchronized void nativeSetPersistPaused(int paused) { persistPaused = paused != 0; }

    @Implementation
    protected static synchronized String nativeConsumeSaveFailure() {
        String f = saveFailure;
        saveFailure = "";
        return f;
    }

    @Implementation
    protected static synchronized String nativeRecoveryPins() {
        JSONArray out = new JSONArray();
        File[] files = pins().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) out.put(obj("id", f.getName(), "bytes", f.length(), "madeAt", f.lastModified()));
        }
        return out.toString();
    }

    @Implementation
    protected static synchronized String nativeRecoveryPinImport(String id) {
        try {
            load(new String(Files.readAllBytes(new File(pins(), new File(id).getName()).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("no pin " + id);
        }
        return obj("ok", true, "generation", changed("project")).toString();
    }

    @Implementation
    protected static synchronized int nativeRecoveryDismiss() {
        File[] files = pins().listFiles();
        int n = 0;
        if (files != null) for (File f : files) if (f.delete()) n++;
        return n;
    }

    // ---------------------------------------------------------------- licence

    private static String licence() {
        return obj("unlocked", purchased, "source", purchaseSource, "trialStart", trialStart,
                "override", licenceOverride).toString();
    }

    @Implementation
    protected static synchronized String nativeLicenceState() { return licence(); }

    @Implementation
    protected static synchronized String nativeSetPurchase(boolean unlocked, String source) {
        purchased = unlocked;
        purchaseSource = source;
        return licence();
    }

    @Implementation
    protected static boolean nativeIsStoreBuild() { return true; }

    /** Keeps the earlier of this install's trial start and the witness's. */
    @Implementation
    protected static synchronized String nativeMergeTrialWitness(String witness) {
        try {
            if (!witness.isEmpty()) trialStart = Math.min(trialStart, Long.parseLong(witness.trim()));
            Files.write(new File(stateDir, "trial_start").toPath(), String.valueOf(trialStart).getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException | IOException e) {
            // an unreadable witness changes nothing
        }
        return String.valueOf(trialStart);
    }

    /** Recorded and shown; it never unlocks. */
    @Implementation
    protected static synchronized String nativeSetLicenceOverride(String json) {
        licenceOverride = json;
        return licence();
    }

    // ---------------------------------------------------------------- diagnostics

    @Implementation
    protected static synchronized void nativeCrashRecord(String source, String message, String stack, String hint, String crumb) {
        incidents.add(obj("id", incidents.size() + 1, "source", source, "message", message, "stack", stack,
                "hint", hint, "breadcrumb", crumb, "dismissed", false));
    }

    @Implementation
    protected static synchronized String nativePendingIncident(String exitJson) {
        for (JSONObject i : incidents) if (!i.optBoolean("dismissed")) return i.toString();
        if (!exitJson.isEmpty() && !dismissedExits.contains(exitJson)) {
            return obj("id", 0, "source", "exit", "exit", exitJson).toString();
        }
        return "";
    }

    @Implementation
    protected static synchronized void nativeIncidentDismiss(long id, String exitJson) {
        for (JSONObject i : incidents) {
            if (i.optLong("id") == id) {
                try {
                    i.put("dismissed", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (id == 0 && !exitJson.isEmpty()) dismissedExits.add(exitJson);
    }

    @Implementation
    protected static synchronized String nativeBuildReport(String facts) {
        StringBuilder b = new StringBuilder("Silicium report\n");
        try {
            JSONObject f = new JSONObject(facts);
            for (Iterator<String> k = f.keys(); k.hasNext(); ) {
                String key = k.next();
                b.append(key).append(": ").append(f.get(key)).append('\n');
            }
        } catch (JSONException e) {
            b.append("facts: ").append(facts).append('\n');
        }
        b.append("generation: ").append(generation).append('\n');
        b.append("incidents: ").append(incidents.size()).append('\n');
        for (JSONObject i : incidents) {
            b.append("- ").append(i.optString("source")).append(": ").append(i.optString("message")).append('\n');
        }
        return b.toString();
    }

    @Implementation
    protected static synchronized byte[] nativeReportProjectBytes() {
        return project == null && edits.isEmpty() ? new byte[0] : saved().getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- memory

    /** A trim drops cached views (the store's views change) and starts a beat of further trims. */
    @Implementation
    protected static synchronized void nativeTrimMemory(int level) {
        trimBeats = level >= 60 ? 3 : level >= 15 ? 2 : 1;
        changed("trim");
        bump(7);
    }

    @Implementation
    protected static synchronized long nativeTrimBeatDelayMs() { return trimBeats > 0 ? 500 : -1; }

    @Implementation
    protected static synchronized int nativeMemoryPressureTick() {
        if (trimBeats <= 0) return 0;
        trimBeats--;
        changed("trim");
        bump(7);
        return 1;
    }

    // ---------------------------------------------------------------- files through descriptors

    /** The save's bytes: the whole project, or only the named track's edits. */
    private static byte[] export(String format, String source) {
        String text = source.isEmpty() ? saved() : obj("format", format, "track", source,
                "notes", notesOf(source)).toString();
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static synchronized String nativeFileSave(String format, String source, int fd) {
        byte[] bytes = export(format, source);
        try {
            writeFd(fd, bytes);
        } catch (IOException e) {
            throw new IllegalStateException("write failed: " + e.getMessage(), e);
        }
        return obj("ok", true, "bytes", bytes.length, "format", format).toString();
    }

    @Implementation
    protected static synchronized String nativeFileExportSize(String format, String source) {
        return obj("bytes", export(format, source).length).toString();
    }

    private static String open(byte[] bytes, String name) {
        held = bytes;
        try {
            load(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException("not a project: " + name);
        }
        savedGeneration = changed("project");
        return obj("ok", true, "name", name, "generation", generation).toString();
    }

    @Implementation
    protected static synchronized String nativeFileOpen(int fd, String reason) {
        return open(input(fd, null), reason);
    }

    /** The last file opened stays held; landing it loads it again. */
    @Implementation
    protected static synchronized String nativeFileOpenHeld(boolean land) {
        if (held == null) return obj("ok", false, "held", false).toString();
        return land ? open(held, "held") : obj("ok", true, "held", true, "bytes", held.length).toString();
    }

    @Implementation
    protected static synchronized String nativeFileImport(String path, String trackId, int fd, byte[] bytes, boolean asProject) {
        byte[] in = input(fd, bytes);
        if (asProject) return open(in, path);
        remember();
        edits.add(obj("importTrack", trackId, "from", path, "bytes", in.length).toString());
        return obj("ok", true, "track", trackId, "generation", changed("track")).toString();
    }

    // ---------------------------------------------------------------- samples

    private static float[] sample(String id) {
        float[] f = samples.get(id);
        if (f == null) throw new IllegalArgumentException("no sample " + id);
        return f;
    }

    @Implementation
    protected static synchronized String nativeImportSample(int fd, String origin, String track, int osc) {
        byte[] bytes = input(fd, null);
        float[] frames = pcm(bytes);
        if (frames == null) return obj("ok", false, "error", "not a PCM WAV: " + origin).toString();
        String id = "smp" + (samples.size() + 1);
        samples.put(id, frames);
        try {
            samplesDir.mkdirs();
            Files.write(new File(samplesDir, id + ".wav").toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException("cannot store " + id + ": " + e.getMessage(), e);
        }
        remember();
        edits.add(obj("sample", id, "origin", origin, "track", track, "osc", osc).toString());
        changed("samples");
        return obj("ok", true, "id", id, "frames", frames.length, "track", track, "osc", osc).toString();
    }

    @Implementation
    protected static synchronized String nativeSamplesStatus() {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, float[]> e : samples.entrySet()) {
            out.put(obj("id", e.getKey(), "frames", e.getValue().length, "seconds", e.getValue().length / (double) sampleRateNow()));
        }
        return obj("count", samples.size(), "samples", out).toString();
    }

    @Implementation
    protected static synchronized String nativeSampleStoreStats() {
        long bytes = 0;
        File[] files = samplesDir == null ? null : samplesDir.listFiles();
        if (files != null) for (File f : files) bytes += f.length();
        return obj("count", files == null ? 0 : files.length, "bytes", bytes).toString();
    }

    /** The loudest absolute value in each column of the span lo..hi (fractions of the sample). */
    @Implementation
    protected static synchronized float[] nativeSamplePeaks(String slot, int peak, double lo, double hi, int columns) {
        float[] f = samples.get(slot);
        if (f == null || columns <= 0) return new float[0];
        int from = (int) (Math.max(0, lo) * f.length), to = (int) (Math.min(1, hi) * f.length);
        float[] out = new float[columns];
        for (int c = 0; c < columns; c++) {
            int a = from + (to - from) * c / columns, b = Math.max(a + 1, from + (to - from) * (c + 1) / columns);
            for (int i = a; i < b && i < f.length; i++) out[c] = Math.max(out[c], Math.abs(f[i]));
        }
        return out;
    }

    /** The frame of the zero crossing nearest pointSec within radiusSec, or -1. */
    @Implementation
    protected static synchronized long nativeSampleZeroCrossing(String id, int nearest, double pointSec, double radiusSec) {
        float[] f = sample(id);
        int at = (int) (pointSec * sampleRateNow()), r = (int) (radiusSec * sampleRateNow());
        for (int d = 0; d <= r; d++) {
            for (int i : new int[] {at - d, at + d}) {
                if (i > 0 && i < f.length && (f[i - 1] < 0) != (f[i] < 0)) return i;
            }
        }
        return -1;
    }

    /** Seconds where the level rises past a tenth after lying below it. */
    @Implementation
    protected static synchronized String nativeSampleOnsets(String id, int osc) {
        float[] f = sample(id);
        JSONArray out = new JSONArray();
        boolean quiet = true;
        for (int i = 0; i < f.length; i++) {
            boolean loud = Math.abs(f[i]) > 0.1f;
            if (loud && quiet) out.put((Object) (i / (double) sampleRateNow()));
            if (loud) quiet = false;
            else if (i >= 64 && maxAbs(f, i - 64, i) < 0.05f) quiet = true;
        }
        return out.toString();
    }

    private static float maxAbs(float[] f, int from, int to) {
        float m = 0;
        for (int i = from; i < to; i++) m = Math.max(m, Math.abs(f[i]));
        return m;
    }

    @Implementation
    protected static synchronized boolean nativeSampleAuditionStart(String slot, int calibrating) {
        return nativeSampleAuditionStartAt(slot, calibrating, 0);
    }

    @Implementation
    protected static synchronized boolean nativeSampleAuditionStartAt(String slot, int calibrating, double pointSec) {
        float[] f = samples.get(slot);
        if (f == null || pointSec * sampleRateNow() >= f.length) return false;
        nativeSampleAuditionStop();
        audition = slot;
        long now = nowSample();
        voices.add(new Voice("sample:" + slot, 60, maxAbs(f, (int) (pointSec * sampleRateNow()), f.length),
                now + f.length - (long) (pointSec * sampleRateNow())));
        return true;
    }

    @Implementation
    protected static synchronized void nativeSampleAuditionStop() {
        voices.removeIf(v -> v.pad.equals("sample:" + audition));
        audition = "";
    }

    @Implementation
    protected static synchronized long nativeSamplePreviewBegin() {
        previewState = obj("state", "loading", "token", ++previewToken).toString();
        return previewToken;
    }

    @Implementation
    protected static synchronized String nativeSamplePreviewLoad(long token, int fd, String origin, String track, int osc) {
        float[] f = pcm(input(fd, null));
        if (token != previewToken) return obj("state", "superseded", "token", token).toString();
        previewState = f == null ? obj("state", "failed", "token", token, "origin", origin).toString()
                : obj("state", "playing", "token", token, "origin", origin, "track", track, "osc", osc,
                        "frames", f.length).toString();
        previewEvent = true;
        lock.notifyAll();
        return previewState;
    }

    @Implementation
    protected static synchronized String nativeSamplePreviewState() { return previewState; }

    @Implementation
    protected static synchronized void nativeSamplePreviewStop() {
        previewState = obj("state", "stopped", "token", previewToken).toString();
    }

    @Implementation
    protected static synchronized void nativeSamplePreviewForget() { previewEvent = false; }

    @Implementation
    protected static synchronized String nativeAwaitSamplePreview(int timeoutMs) {
        if (!await(() -> previewEvent, timeoutMs)) return null;
        previewEvent = false;
        return previewState;
    }

    // ---------------------------------------------------------------- voice previews

    private static String preview(Object... where) {
        preview = obj(where).toString();
        return obj("ok", true, "previewing", preview).toString();
    }

    @Implementation
    protected static synchronized String nativePreviewVoice(String dropKey, int fd, byte[] bytes) {
        return preview("voice", dropKey, "bytes", input(fd, bytes).length);
    }

    @Implementation
    protected static synchronized String nativePreviewVoiceIntoNewTrack(String slot, String dropKey, int fd, byte[] bytes) {
        return preview("voice", dropKey, "newTrack", slot, "bytes", input(fd, bytes).length);
    }

    @Implementation
    protected static synchronized String nativePreviewProgramIntoStep(String dropKey, String slot, int step, int fd, byte[] bytes) {
        return preview("program", dropKey, "slot", slot, "step", step, "bytes", input(fd, bytes).length);
    }

    @Implementation
    protected static synchronized void nativeEndPreview(boolean commit) {
        if (preview != null && commit) {
            remember();
            edits.add(preview);
            changed("preview");
        }
        preview = null;
    }

    /** The envelope, 64 points over attack, decay, hold and release (times in seconds). */
    @Implementation
    protected static synchronized float[] nativeAdsrShape(double attack, double decay, double sustain, double hold, double release) {
        double total = attack + decay + hold + release;
        float[] out = new float[64];
        for (int i = 0; i < out.length; i++) {
            double t = total * i / (out.length - 1);
            double v;
            if (t < attack) v = t / attack;
            else if (t < attack + decay) v = 1 - (1 - sustain) * (t - attack) / decay;
            else if (t < attack + decay + hold) v = sustain;
            else v = release <= 0 ? 0 : sustain * Math.max(0, 1 - (t - attack - decay - hold) / release);
            out[i] = (float) v;
        }
        return out;
    }

    /** A tenth of a second of the pad's tone at the given rate. */
    @Implementation
    protected static synchronized float[] nativePreviewRender(float rate, String pad, int padNo, float velocity) {
        return tone(rate, velocity, (int) (rate / 10));
    }

    /** Each of the two oscillators' 256 frames, one after the other. */
    @Implementation
    protected static synchronized float[] nativePreviewOscs(float rate, String pad, int padNo, float velocity) {
        float[] one = tone(rate, velocity, 256);
        float[] out = Arrays.copyOf(one, 512);
        for (int i = 0; i < 256; i++) out[256 + i] = one[i] * 0.5f;
        return out;
    }

    // ---------------------------------------------------------------- offline render and export

    @Implementation
    protected static synchronized void nativeOfflineInit(float rate) {
        offlineRate = rate;
        offlineNotes.clear();
        offlineSettings.clear();
        offlineLength = 0;
        offlineProgress = 0;
    }

    /** The song: each recorded note of the store, at its time; two seconds at least. */
    @Implementation
    protected static synchronized void nativeOfflineLoadProjectFromStore() {
        offlineNotes.clear();
        long end = (long) (2 * offlineRate);
        JSONArray notes = notesOf("");
        double scale = offlineRate / sampleRateNow();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            long on = (long) (n.optLong("start") * scale), off = on + (long) (n.optLong("length") * scale);
            offlineNotes.add(new long[] {on, off});
            end = Math.max(end, off);
        }
        offlineLength = end;
    }

    private static void offline(String key, Object value) { offlineSettings.put(key, value); }

    @Implementation
    protected static synchronized void nativeOfflineStartSong() { offline("start", "song"); }

    @Implementation
    protected static synchronized void nativeOfflineStartPattern(String pad, String pattern) { offline("start", pad + "/" + pattern); }

    @Implementation
    protected static synchronized void nativeOfflineStartSongStem(String action, int stem) { offline("start", "stem " + stem + " " + action); }

    @Implementation
    protected static synchronized void nativeOfflineSetPadParam(int deck, String pad, int id, float v) { offline(deck + ":" + pad + ":" + id, v); }

    @Implementation
    protected static synchronized void nativeOfflineSyncFreqBase(int deck, String pad) { offline(deck + ":" + pad + ":freqBase", "synced"); }

    @Implementation
    protected static synchronized void nativeOfflineSetMasterBypass(boolean bypass) { offline("masterBypass", bypass); }

    @Implementation
    protected static synchronized void nativeOfflineSetFadeOut(long start, long samples) {
        offline("fadeOut", start + "+" + samples);
        offlineLength = Math.max(offlineLength, start + samples);
    }

    @Implementation
    protected static synchronized void nativeOfflineTrigger(int deck, String pad, int note, long on, long off, float velocity) {
        offlineNotes.add(new long[] {on, off});
        offlineLength = Math.max(offlineLength, Math.max(on, off));
    }

    @Implementation
    protected static synchronized void nativeOfflineNoteOff(int deck, String pad, int note, long off) {
        for (int i = offlineNotes.size() - 1; i >= 0; i--) {
            long[] n = offlineNotes.get(i);
            if (n[1] <= n[0]) {
                n[1] = off;
                break;
            }
        }
        offlineLength = Math.max(offlineLength, off);
    }

    @Implementation
    protected static synchronized long nativeOfflineSongLengthFrames() { return offlineLength; }

    /** Measures in steps of a second of the song. */
    @Implementation
    protected static synchronized long nativeOfflineMeasureProgress() {
        offlineProgress = Math.min(offlineLength, offlineProgress + (long) offlineRate);
        return offlineProgress;
    }

    /** A note still sounding at the body's end rings on half a second, at most scanCap. */
    @Implementation
    protected static synchronized long nativeOfflineMeasureTailFrames(long body, long scanCap) {
        for (long[] n : offlineNotes) if (n[1] <= n[0] || n[1] > body) return Math.min(scanCap, (long) (offlineRate / 2));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeOfflineRenderToWav(int diskFull, String path) {
        if (diskFull != 0) {
            new File(path).delete();
            return -28;
        }
        try {
            writeWav(new File(path), offlineLength, (int) offlineRate, offlineNotes);
        } catch (IOException e) {
            return -5;
        }
        return 0;
    }

    @Implementation
    protected static synchronized String nativeStemPlan(int cfgVersion) {
        JSONArray stems = new JSONArray();
        for (String pad : new java.util.TreeSet<>(padsWithNotes())) stems.put(obj("pad", pad, "stem", stems.length()));
        return obj("version", cfgVersion, "stems", stems, "frames", offlineLength).toString();
    }

    private static List<String> padsWithNotes() {
        List<String> pads = new ArrayList<>();
        JSONArray notes = notesOf("");
        for (int i = 0; i < notes.length(); i++) pads.add(notes.optJSONObject(i).optString("pad"));
        return pads;
    }

    @Implementation
    protected static synchronized void nativeStemsRelease() { offlineSettings.remove("start"); }

    @Implementation
    protected static synchronized void nativeOfflineDestroy() {
        nativeOfflineInit(0);
        nativeOfflineCancelRender();
    }

    @Implementation
    protected static synchronized int nativeOfflineInitFd(int fd, long total, float rate, int bits) {
        if (bits != 16 && bits != 32) return -22;
        bounce = new FileOutputStream(descriptor(fd));
        bounceTotal = total;
        bounceDone = 0;
        bounceRate = rate;
        bounceBits = bits;
        try {
            bounce.write(wavHeader(0, (int) rate, bits));
        } catch (IOException e) {
            return -5;
        }
        return 0;
    }

    /** Renders up to the budget; 1 once the whole bounce is written, 0 while more is to come. */
    @Implementation
    protected static synchronized int nativeOfflineRenderSpanToFd(long budget) {
        if (bounce == null) return -9;
        long n = Math.min(budget, bounceTotal - bounceDone);
        try {
            bounce.write(frames(bounceDone, n, (int) bounceRate, bounceBits, offlineNotes));
        } catch (IOException e) {
            return -5;
        }
        bounceDone += n;
        return bounceDone >= bounceTotal ? 1 : 0;
    }

    @Implementation
    protected static synchronized long nativeOfflineRenderedFrames() { return bounceDone; }

    /** Fills in the header's sizes, then closes. */
    @Implementation
    protected static synchronized int nativeOfflineCloseFd() {
        if (bounce == null) return -9;
        try {
            bounce.getChannel().write(ByteBuffer.wrap(wavHeader(bounceDone, (int) bounceRate, bounceBits)), 0);
            bounce.close();
        } catch (IOException e) {
            return -5;
        } finally {
            bounce = null;
        }
        return 0;
    }

    @Implementation
    protected static synchronized void nativeOfflineCancelRender() {
        if (bounce == null) return;
        try {
            bounce.close();
        } catch (IOException ignored) {
            // cancelled anyway
        }
        bounce = null;
    }

    /** A Standard MIDI File (format 0, 480 ticks a quarter at 120 bpm) of the recorded notes. */
    @Implementation
    protected static synchronized int nativeExportMidiToFd(int fd) {
        TreeMap<Long, List<byte[]>> events = new TreeMap<>();
        JSONArray notes = notesOf("");
        double ticks = 480.0 * BPM / 60 / sampleRateNow();
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            int key = n.optInt("note"), vel = Math.max(1, (int) (n.optDouble("velocity", 1) * 127));
            long on = Math.max(0, (long) (n.optLong("start") * ticks)), off = on + Math.max(1, (long) (n.optLong("length") * ticks));
            events.computeIfAbsent(on, k -> new ArrayList<>()).add(new byte[] {(byte) 0x90, (byte) key, (byte) vel});
            events.computeIfAbsent(off, k -> new ArrayList<>()).add(0, new byte[] {(byte) 0x80, (byte) key, 0});
        }
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        long last = 0;
        for (Map.Entry<Long, List<byte[]>> e : events.entrySet()) {
            for (byte[] ev : e.getValue()) {
                varLen(track, e.getKey() - last);
                last = e.getKey();
                track.write(ev, 0, ev.length);
            }
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        ByteBuffer smf = ByteBuffer.allocate(22 + track.size());
        smf.putInt(0x4D546864).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 480);
        smf.putInt(0x4D54726B).putInt(track.size()).put(track.toByteArray());
        try {
            writeFd(fd, smf.array());
        } catch (IOException e) {
            return -5;
        }
        return 0;
    }

    private static void varLen(ByteArrayOutputStream out, long v) {
        int buffer = (int) (v & 0x7F);
        while ((v >>= 7) > 0) buffer = (buffer << 8) | 0x80 | (int) (v & 0x7F);
        for (;;) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) == 0) break;
            buffer >>= 8;
        }
    }

    // ---------------------------------------------------------------- capture and test hooks

    @Implementation
    protected static synchronized void nativeStartOutputCapture(float maxSeconds) {
        captureSeconds = maxSeconds;
        captureFrom = nowSample();
    }

    /** Writes what the output played since the start (silence or tones) as a WAV; answers its frames. */
    @Implementation
    protected static synchronized long nativeStopOutputCapture(String path) {
        if (captureFrom < 0) return 0;
        long frames = Math.min(nowSample() - captureFrom, (long) (captureSeconds * sampleRateNow()));
        captureFrom = -1;
        try {
            writeWav(new File(path), frames, sampleRateNow(), List.of());
        } catch (IOException e) {
            return -5;
        }
        return frames;
    }

    @Implementation
    protected static synchronized int nativeDumpCoverage(String path) {
        try {
            Files.write(new File(path).toPath(), ("stats " + Arrays.toString(stats) + "\ngeneration " + generation
                    + "\nsamples " + samples.size() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return -5;
        }
        return 0;
    }

    // ---------------------------------------------------------------- MIDI devices

    private static final Set<Integer> opening = new LinkedHashSet<>();

    /** Closes what is attached and gone (or portless), opens what has ports and is not attached. */
    @Implementation
    protected static synchronized String nativeMidiReconcile(String factsJson) {
        JSONArray toClose = new JSONArray(), toOpen = new JSONArray();
        Map<Integer, JSONObject> present = new TreeMap<>();
        try {
            JSONArray facts = new JSONArray(factsJson);
            for (int i = 0; i < facts.length(); i++) {
                JSONObject d = facts.getJSONObject(i);
                if (d.optInt("inputPorts") + d.optInt("outputPorts") > 0) present.put(d.getInt("id"), d);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (int id : attached.keySet()) if (!present.containsKey(id)) toClose.put(id);
        for (JSONObject d : present.values()) {
            int id = d.optInt("id");
            Integer failed = openResults.get(id);
            if (attached.containsKey(id) || opening.contains(id) || (failed != null && failed < 0)) continue;
            opening.add(id);
            toOpen.put(new JSONArray().put(id).put(d.optInt("inputPorts") > 0 ? 1 : 0).put(d.optInt("outputPorts") > 0 ? 1 : 0));
        }
        return obj("toClose", toClose, "toOpen", toOpen).toString();
    }

    @Implementation
    protected static synchronized int nativeMidiAttach(MidiDevice device, int id, boolean hasInput, boolean hasOutput) {
        attached.put(id, device);
        return attached.size();
    }

    @Implementation
    protected static synchronized void nativeMidiDetach(int id) { attached.remove(id); }

    /** The view hears of every result that changes what it shows. */
    @Implementation
    protected static synchronized boolean nativeMidiOpenResult(int id, int result) {
        opening.remove(id);
        Integer before = openResults.put(id, result);
        return before == null || (before < 0) != (result < 0);
    }

    @Implementation
    protected static synchronized void nativeMidiAllClosed() {
        attached.clear();
        opening.clear();
    }

    @Implementation
    protected static synchronized String nativeMidiDeviceList(String factsJson) {
        try {
            JSONArray facts = new JSONArray(factsJson);
            for (int i = 0; i < facts.length(); i++) {
                JSONObject d = facts.getJSONObject(i);
                d.put("open", attached.containsKey(d.getInt("id")));
                if (openResults.containsKey(d.getInt("id"))) d.put("status", openResults.get(d.getInt("id")));
            }
            return facts.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized boolean nativeWaitForMidiReconcile(int timeoutMs) {
        boolean wanted = await(() -> reconcileWanted, timeoutMs);
        reconcileWanted = false;
        return wanted;
    }

    /** Failed opens may be tried again. */
    @Implementation
    protected static synchronized void nativeMidiRetryOpen() {
        openResults.values().removeIf(r -> r < 0);
        reconcileWanted = true;
        lock.notifyAll();
    }

    @Implementation
    protected static synchronized String nativeMidiRigPatch(String patch) {
        reconcileWanted = true;
        return obj("ok", true, "generation", changed("rig")).toString();
    }

    @Implementation
    protected static synchronized double nativeMidiMonoNowMs() { return System.nanoTime() / 1e6; }

    /** Sent to an attached device; what is sent while armed is kept for the capture's drain. */
    @Implementation
    protected static synchronized void nativeMidiSend(int deviceId, int[] bytes, long atSample) {
        if (!attached.containsKey(deviceId)) return;
        String sent = deviceId + ":" + Arrays.toString(bytes);
        if (captureArmed) capture.add(sent);
        if (handoffArmed) handoff.add(sent);
        bump(5);
    }

    private static void sendAll(int... bytes) {
        for (int id : new ArrayList<>(attached.keySet())) nativeMidiSend(id, bytes, nowSample());
    }

    @Implementation
    protected static synchronized void nativeSendPadMidiCtrl(String pad, int kind, int data1, int value14) {
        // kind 0 is a controller (7-bit), anything else pitch bend (14-bit)
        if (kind == 0) sendAll(0xB0, data1 & 0x7F, (value14 >> 7) & 0x7F);
        else sendAll(0xE0, value14 & 0x7F, (value14 >> 7) & 0x7F);
    }

    @Implementation
    protected static synchronized void nativeSendPadMidiPatch(String json) {
        try {
            JSONObject o = new JSONObject(json);
            sendAll(0xC0 | (o.optInt("channel") & 0x0F), o.optInt("program") & 0x7F);
        } catch (JSONException e) {
            throw new IllegalStateException("patch: " + e.getMessage());
        }
    }

    @Implementation
    protected static synchronized void nativeMidiOutCaptureArm(boolean armed) {
        captureArmed = armed;
        if (armed) capture.clear();
    }

    /** What a capture holds, as a JSON array, emptied. */
    private static String drain(List<String> sent) {
        String out = new JSONArray(sent).toString();
        sent.clear();
        return out;
    }

    @Implementation
    protected static synchronized String nativeMidiOutCaptureDrain() { return drain(capture); }

    @Implementation
    protected static synchronized void nativeMidiOutHandoffCaptureArm(boolean armed) {
        handoffArmed = armed;
        if (armed) handoff.clear();
    }

    @Implementation
    protected static synchronized String nativeMidiOutHandoffCaptureDrain() { return drain(handoff); }

    /** Input arriving on fromId is sent on to toId; -1 ends the route. */
    @Implementation
    protected static synchronized void nativeMidiTestRoute(int fromId, int toId) {
        if (toId < 0) routes.remove(fromId);
        else routes.put(fromId, toId);
    }

    /** A message as if it came in on that device: learned, bound, routed and queued for the page. */
    @Implementation
    protected static synchronized void nativeMidiInjectIn(int deviceId, int status, int data1, int data2, double timeoutMs) {
        midiIn.addAll(List.of(deviceId, status, data1, data2));
        midiInput = true;
        bump(4);
        if ((status & 0xF0) == 0xB0) {
            String key = (learnListenAll ? "*" : deviceId) + ":" + (status & 0x0F) + ":" + data1;
            if (learn != null) {
                bindings.put(key, learn);
                midiUi.addAll(List.of(1f, (float) learn.optInt("param"), (float) data1, (float) data2));
                learn = null;
            } else {
                JSONObject b = bindings.getOrDefault(key, bindings.get("*:" + (status & 0x0F) + ":" + data1));
                if (b != null) {
                    float v = (float) (b.optDouble("min") + (b.optDouble("max") - b.optDouble("min")) * data2 / 127);
                    midiUi.addAll(List.of(2f, (float) b.optInt("param"), (float) data1, v));
                }
            }
        }
        Integer to = routes.get(deviceId);
        if (to != null) nativeMidiSend(to, new int[] {status, data1, data2}, nowSample());
        lock.notifyAll();
    }

    @Implementation
    protected static synchronized boolean nativeWaitForMidiInput(int timeoutMs) {
        boolean got = await(() -> midiInput, timeoutMs);
        midiInput = false;
        return got;
    }

    @Implementation
    protected static synchronized int[] nativeMidiDrainEvents() {
        int[] out = midiIn.stream().mapToInt(Integer::intValue).toArray();
        midiIn.clear();
        return out;
    }

    @Implementation
    protected static synchronized void nativeArmMidiLearn(String target, int paramId, boolean voice, float min, float max) {
        learn = obj("target", target, "param", paramId, "voice", voice, "min", min, "max", max);
    }

    @Implementation
    protected static synchronized void nativeCancelMidiLearn() { learn = null; }

    @Implementation
    protected static synchronized void nativeSetLearnListenAll(boolean all) { learnListenAll = all; }

    @Implementation
    protected static synchronized float[] nativeDrainMidiUiEvents() {
        float[] out = new float[midiUi.size()];
        for (int i = 0; i < out.length; i++) out[i] = midiUi.get(i);
        midiUi.clear();
        return out;
    }

    // ---------------------------------------------------------------- BLE MIDI

    private static boolean bleRunning;
    private static boolean bleForeground = true;
    private static boolean bleDialog;
    private static boolean bleAuto;
    private static boolean bleLocation;
    private static String bleRadio = "unsupported";
    private static String blePermission = "ask";
    private static String bleScan = "off";
    private static final List<String> remembered = new ArrayList<>();
    private static final Map<String, String> found = new LinkedHashMap<>();
    private static final Map<String, Integer> links = new LinkedHashMap<>();
    private static final Set<String> connecting = new LinkedHashSet<>();

    /** One step of the BLE plan: the event's facts in, what to scan, close and connect out. */
    @Implementation
    protected static synchronized String nativeBleStep(String eventJson, long now) {
        String before = nativeBleView();
        JSONArray close = new JSONArray(), connect = new JSONArray();
        boolean relist = false;
        try {
            JSONObject ev = new JSONObject(eventJson);
            switch (ev.getString("ev")) {
                case "running":
                    bleRunning = ev.getBoolean("on");
                    if (!bleRunning) {
                        links.clear();
                        connecting.clear();
                    }
                    break;
                case "env":
                    bleForeground = ev.getBoolean("foreground");
                    bleRadio = ev.getString("radio");
                    blePermission = ev.getString("permission");
                    bleLocation = ev.getBoolean("locationOn");
                    break;
                case "prefs":
                    remembered.clear();
                    JSONArray names = ev.getJSONArray("remembered");
                    for (int i = 0; i < names.length(); i++) remembered.add(names.getString(i));
                    bleAuto = ev.getBoolean("auto");
                    break;
                case "dialog": bleDialog = ev.getBoolean("open"); break;
                case "found": found.put(ev.getString("addr"), ev.getString("name")); break;
                case "opened":
                    links.put(ev.getString("addr"), ev.getInt("deviceId"));
                    connecting.remove(ev.getString("addr"));
                    relist = true;
                    break;
                case "openFailed": connecting.remove(ev.getString("addr")); break;
                case "devices": {
                    Set<Integer> ids = new LinkedHashSet<>();
                    JSONArray facts = ev.getJSONArray("facts");
                    for (int i = 0; i < facts.length(); i++) ids.add(facts.getJSONObject(i).getInt("id"));
                    links.values().removeIf(id -> !ids.contains(id));
                    break;
                }
                default: break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        boolean usable = bleRunning && bleRadio.equals("on") && blePermission.equals("granted") && bleLocation;
        if (!usable) {
            for (String addr : links.keySet()) close.put(addr);
            links.clear();
        }
        boolean waiting = false;
        for (String name : remembered) waiting |= !links.containsKey(addressOf(name));
        bleScan = !usable ? "off" : bleDialog ? "fast" : bleAuto && waiting ? "low" : "off";
        if (usable && bleAuto) {
            for (Map.Entry<String, String> f : found.entrySet()) {
                if (remembered.contains(f.getValue()) && !links.containsKey(f.getKey()) && connecting.add(f.getKey())) {
                    connect.put(f.getKey());
                }
            }
        }
        return obj("scan", bleScan, "close", close, "connect", connect, "tickMs", JSONObject.NULL,
                "viewChanged", !before.equals(nativeBleView()), "relist", relist).toString();
    }

    private static String addressOf(String name) {
        for (Map.Entry<String, String> f : found.entrySet()) if (f.getValue().equals(name)) return f.getKey();
        return "";
    }

    @Implementation
    protected static synchronized String nativeBleView() {
        JSONArray devices = new JSONArray();
        for (Map.Entry<String, String> f : found.entrySet()) {
            devices.put(obj("name", f.getValue(), "addr", f.getKey(), "linked", links.containsKey(f.getKey()),
                    "remembered", remembered.contains(f.getValue())));
        }
        return obj("radio", bleRadio, "permission", blePermission, "blocked", blePermission.equals("blocked"),
                "scan", bleScan, "dialog", bleDialog, "auto", bleAuto, "foreground", bleForeground,
                "devices", devices).toString();
    }
}

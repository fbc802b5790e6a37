/*
 * Bridges a Cordova web page to a process-wide native audio engine: execute routes each named
 * action through dispatch to a JNI call, which runs inline, on Cordova's thread pool, or on a
 * single-thread loads lane, and answers through the CallbackContext. The static field current
 * marks the one live plugin instance, and every page-facing push and call goes through it, so a
 * superseded page gets errors and no events. One-shot process setup connects the engine to the
 * state directories, billing, uncaught-exception recording, audio device changes, memory trims and
 * audio focus. Daemon notifier threads block in native waits and push their results to listener
 * callbacks that the page registers and that stay open.
 */
package com.milavan.silicium;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.midi.MidiDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge between the web UI and the native audio engine. Every
 * native call crosses JNI in here.
 *
 * A page reload creates a new plugin instance: the superseded instance
 * refuses calls and the newest one owns the engine. Process-scope setup
 * runs once per process.
 */
public class AudioEnginePlugin extends CordovaPlugin {

    static {
        // Runs in the class's static initializer, before the later static fields whose
        // initializers call native methods (TRANSPORT_PLAYING, TRANSPORT_SONG). Static
        // initializers run in textual order, so this block must stay above those fields.
        System.loadLibrary("silicium_audio_engine");
    }

    // --- Native entry points (JNI) ---

    private static native int nativeInit();

    /**
     * Returns raw floats; the adsrShape action packs them with floatsB64 before they reach the
     * page.
     */
    private static native float[] nativeAdsrShape(double attack, double decay, double sustain, double hold, double release);

    private static native double nativeMidiMonoNowMs();
    private static native void nativeShutdown();
    private static native void nativeConfigure(int perf, int sharing, int bufMult, int srHint);
    /**
     * Read by the currentSample action and sent to the page as a decimal string.
     */
    private static native long nativeCurrentSample();
    private static native float nativePadPeak(String slot);
    private static native float nativeMasterPeak();
    private static native void nativeHandoverToKit(String loadedKit);
    private static native int nativeSampleRate();

    private static native void nativeOfflineInit(float sampleRate);
    private static native void nativeOfflineDestroy();
    private static native void nativeOfflineLoadProjectFromStore();
    private static native void nativeOfflineStartSong();
    private static native void nativeOfflineStartPattern(String pad, String patternInstanceId);
    private static native void nativeOfflineStartSongStem(String action, int stem);
    private static native String nativeStemPlan(int cfgVersion);
    private static native void nativeStemsRelease();
    private static native void nativeOfflineSetMasterBypass(boolean bypass);
    private static native long nativeOfflineMeasureProgress();
    /**
     * Called on Cordova's thread pool by offlineMeasureTailFrames, and its long result goes to the
     * page as a decimal string.
     */
    private static native long nativeOfflineMeasureTailFrames(long knownBody, long scanCap);
    private static native void nativeOfflineSetPadParam(int isLaunchpad, String pad, int paramId, float value);
    private static native void nativeOfflineSyncFreqBase(int isLaunchpad, String pad);
    private static native void nativeOfflineTrigger(int isLaunchpad, String pad, int noteNumber, long noteOnSample, long noteOffSample, float velocity);
    private static native void nativeOfflineNoteOff(int isLaunchpad, String pad, int noteNumber, long noteOffSample);
    /**
     * The int argument is the page's first argument; the path is always offline_capture.wav in the
     * files directory.
     */
    private static native int nativeOfflineRenderToWav(int diskFull, String path);
    private static native long nativeOfflineSongLengthFrames();
    private static native float[] nativePreviewRender(float sampleRate, String pad, int padNo, float velocity);
    private static native float[] nativePreviewOscs(float sampleRate, String pad, int padNo, float velocity);

    // --- Disk render of a streamed bounce ---

    private static native int nativeOfflineInitFd(int fd, long footerSeedLow, float sampleRate, int bitDepth);
    /**
     * Called on the thread pool once per span; the page passes the frame budget as a JS number,
     * which is truncated to long.
     */
    private static native int nativeOfflineRenderSpanToFd(long frameBudget);
    private static native int nativeExportMidiToFd(int fd);
    /**
     * The offlineRenderedFrames action narrows this long to int before answering.
     */
    private static native long nativeOfflineRenderedFrames();
    private static native int nativeOfflineCloseFd();
    private static native void nativeOfflineCancelRender();

    private static native void nativeStartOutputCapture(float maxSeconds);
    private static native long nativeStopOutputCapture(String outPath);
    private static native int nativeDumpCoverage(String outPath);
    private static native void nativeMidiOutCaptureArm(boolean armed);
    private static native String nativeMidiOutCaptureDrain();
    private static native void nativeDebugZombieStream(boolean stall);
    private static native void nativeMidiOutHandoffCaptureArm(boolean armed);
    private static native String nativeMidiOutHandoffCaptureDrain();
    private static native void nativeMidiTestRoute(int fromId, int toId);
    private static native void nativeMidiInjectIn(int deviceId, int status, int data1, int data2, double timeoutMs);

    private static native int nativeReopenStream();

    private static native void nativeSetAudioOutputKey(String key);
    private static native String nativeAudioOutputs();
    private static native int nativeRestart();
    // --- MIDI controller plane ---
    private static native void nativeArmMidiLearn(String target, int paramId, boolean voice, float min, float max);
    private static native void nativeCancelMidiLearn();
    private static native void nativeSetLearnListenAll(boolean listenAll);
    private static native String nativeBleView();
    /**
     * Not private: the non-private natives here can be called from other classes in this package,
     * while the private ones are used only by this class.
     */
    static native String nativeBleStep(String state, long now);
    private static native String nativeMidiRigPatch(String patchJson);
    private static native void nativeMidiRetryOpen();
    private static native void nativeMidiSend(int deviceId, int[] bytes, long atSample);
    private static native int[] nativeMidiDrainEvents();
    private static native float[] nativeDrainMidiUiEvents();
    static native void nativeMidiAllClosed();
    /**
     * Takes the platform MidiDevice object itself, together with the id and the port directions.
     */
    static native int nativeMidiAttach(MidiDevice device, int deviceId, boolean hasInput, boolean hasOutput);
    static native void nativeMidiDetach(int deviceId);
    static native boolean nativeMidiOpenResult(int deviceId, int result);
    static native String nativeMidiReconcile(String json);
    static native boolean nativeWaitForMidiReconcile(int timeoutMs);
    /**
     * Consulted from onAudioFocusChange; a true result makes this class abandon focus.
     */
    private static native boolean nativeAudioFocusChange(int change);
    private static native String nativeLoadProject(String project);
    private static native void nativeRequestStreamPause();
    private static native void nativeLfoTrigger(int lfoSlot, String jobId);
    private static native void nativeSetParamTouch(int isLaunchpad, String pad, int paramId, int touched);
    private static native void nativeSetPadParamRamp(int isLaunchpad, String pad, int paramId, float value, int rampSamples);
    private static native void nativePreviewKitFxParam(String kitId, int paramId, float value);
    private static native void nativeOfflineSetFadeOut(long fadeStart, long samples);
    private static native void nativeClearMasterFx(int slot);
    private static native void nativeSetLfoQuality(int level);
    private static native void nativeSetKbHold(int gateBits);
    private static native void nativeReleaseKbLatched();
    private static native void nativeSetNoteVelocity(float velocity);
    private static native void nativeSetStreamPaused(int paused);
    private static native void nativeSetPersistPaused(int paused);
    private static native void nativeSetBackgrounded(int backgrounded);

    /**
     * Read once into TRANSPORT_PLAYING, so the bit mask comes from the engine rather than from a
     * constant in Java.
     */
    private static native int nativeTransportStatePlaying();
    private static native int nativeTransportStateSong();
    /** Blocks until the transport state changes or the timeout passes. */
    private static native int nativeAwaitTransportState(int timeoutMs);
    private static native boolean nativeTransportPlaying();

    /**
     * Called from the trigger action, whose last four arguments are optional and default to false,
     * -1, an empty string and -1.
     */
    private static native void nativeTrigger(int isLaunchpad, String pad, long atSample, long gateOffAt, float velocity,
            int noteNum, boolean portamento, int portaFrom, String audSlot, int audStep);
    private static native void nativeNoteOff(int isLaunchpad, String pad, long atSample, int noteNum);
    private static native void nativeSetMetronomeConfig(boolean isOn, boolean precount, float level, boolean clickAccent);
    private static native void nativeSetRecordConfig(boolean quantize, int latencySamples, boolean isOverdub);
    private static native void nativeRecordNoteOn(String pad, int note, float velocity, float lateMs);
    private static native void nativeRecordNoteOff(String pad, int note);
    private static native void nativeRecordParamPoint(String pad, int paramId, float value);
    private static native void nativeTestRecordNoteAt(String pad, int note, int startSample, float velocity, int size);
    private static native void nativeSendPadMidiPatch(String json);
    private static native void nativeRecordParamEnd(String pad, int paramId);
    private static native void nativeRecordEndAll();
    private static native void nativeSendPadMidiCtrl(String pad, int kind, int data1, int value14);
    private static native long nativeDrainRecordedEdits();
    private static native void nativeAllNotesOff(int isLaunchpad, int rampSamples);
    private static native void nativeSetPadParamAt(int isLaunchpad, String pad, int paramId, float value, long atSample);

    private static native int[] nativeGetStats();

    /**
     * Called both from the Java uncaught handler with source java and from the crashReportJs
     * action with source js.
     */
    private static native void nativeCrashRecord(String source, String message, String trimmedStack, String handlerHint, String breadcrumb);
    private static native String nativeChangedViews(long since, String handlers);

    private static native String nativeSetLicenceOverride(String json);

    private static native void nativeAuditionVoice(String slot, int offset);
    private static native void nativeTransportStop();
    private static native void nativeTransportPlay(long atMidiTimeStamp, boolean looping);
    private static native void nativeTransportStopToTop();
    private static native void nativeTransportQueuePattern(String pad, int length);
    private static native void nativeTransportSetSongPointer(String fromMode);
    private static native void nativeTransportLeaveSongMode();
    private static native int nativeTransportFence();
    private static native int[] nativeTransportPlayhead();

    /**
     * The persistSave action maps the page's boolean to 1 or 0 for isFreshSlot.
     */
    private static native String nativePersistSave(int isFreshSlot);
    /**
     * Run only on the LOADS lane through onLoadsAndWait, so it comes after every load queued
     * before it.
     */
    private static native String nativePersistLoad();
    private static native String nativePersistVerify();
    /**
     * Called from onPause on every pause of the activity.
     */
    private static native void nativePersistOnPause();

    // --- Project store ---

    private static native long nativeApplyEdit(String editJson);
    private static native void nativeCheckpoint();
    private static native int nativeUndo();
    private static native int nativeRedo();
    /**
     * Returns a long; the generation action and the store listener send it to the page narrowed to
     * int.
     */
    private static native long nativeGeneration();
    private static native String nativeSnapshot(String view);
    private static native String nativeDemoStatus();
    private static native String nativeSaveProject();
    private static native String nativeContent(String pad, String pattern);
    private static native String nativeTransposeRange(String pad, String pattern);
    private static native String nativeMeasureVoiceLevel(String pad);
    private static native String nativeUnsavedChanges();
    private static native String nativeProjectSaveCommitted();
    private static native String nativeRandomize(String request);
    private static native void nativeEndPreview(boolean commit);

    // --- Licence ---

    private static native String nativeLicenceState();
    private static native String nativeSetPurchase(boolean unlocked, String source);
    private static native boolean nativeIsStoreBuild();
    private static native String nativeMergeTrialWitness(String witness);

    // --- Process setup, memory and remote transport ---

    private static native void nativeSetStateDir(String stateDir, long buildId, String samplesDir);
    /**
     * A negative result leaves the periodic trim beat unscheduled; see scheduleTrimBeat.
     */
    private static native long nativeTrimBeatDelayMs();
    private static native void nativeTrimMemory(int level);
    /**
     * Takes an event name (init, added or removed) and the JSON built by audioDeviceFacts. The
     * returned JSON goes to the device listener for added and removed, but not for init.
     */
    private static native String nativeAudioDevices(String event, String factsJson);
    /**
     * Both remote decoders return the message meant for the page; tellView sends nothing for an
     * empty string.
     */
    private static native String nativeRemoteButton(long playbackAction);
    private static native String nativeRemoteKey(int keyCode);

    // --- Diagnostics and recovery ---

    private static native String nativePendingIncident(String exitJson);
    private static native void nativeIncidentDismiss(long incidentId, String exitJson);
    private static native String nativeBuildReport(String factsJson);
    /**
     * A null or empty result makes shareReport send the report text inline, without attachments.
     */
    private static native byte[] nativeReportProjectBytes();
    private static native String nativeRecoveryPins();
    private static native int nativeRecoveryDismiss();

    // --- File descriptors handed to the engine ---

    private static native String nativeFileSave(String format, String source, int fd);
    private static native String nativeFileExportSize(String format, String source);
    /**
     * fd and bytes are alternatives: when fd is -1 the bytes come from base64 in the arguments,
     * otherwise bytes is empty (see loadBytes).
     */
    private static native String nativeFileImport(String path, String trackId, int fd, byte[] bytes, boolean asProject);
    private static native String nativeFileOpen(int fd, String reason);
    private static native String nativeFileOpenHeld(boolean land);
    private static native String nativeImportSample(int fd, String origin, String track, int osc);

    private static native String nativePreviewVoice(String dropKey, int fd, byte[] bytes);
    private static native String nativePreviewVoiceIntoNewTrack(String slot, String dropKey, int fd, byte[] bytes);
    private static native String nativePreviewProgramIntoStep(String dropKey, String slot, int step, int fd, byte[] bytes);

    // --- Engine → page push channel ---

    private static native int[] nativeAwaitStatsPush(int timeoutMs);
    private static native void nativeStatsPushForget();

    private static native String nativeConsumeSaveFailure();
    private static native boolean nativeWaitForStreamEvent(int timeoutMs);
    private static native String nativeStreamRestartEvent();
    private static native int nativeMemoryPressureTick();

    // --- Sample browse/preview/analysis ---

    private static native void nativeSamplePreviewForget();
    /**
     * Returns null when nothing arrived within the timeout; samplePreviewWake pushes only non-null
     * results.
     */
    private static native String nativeAwaitSamplePreview(int timeoutMs);
    private static native float[] nativeSamplePeaks(String slot, int peak, double lo, double hi, int columns);
    private static native long nativeSampleZeroCrossing(String onset, int nearest, double pointSec, double radiusSec);
    private static native String nativeSampleOnsets(String sampleId, int osc);
    private static native boolean nativeSampleAuditionStart(String slot, int isCalibrating);
    private static native boolean nativeSampleAuditionStartAt(String slot, int isCalibrating, double pointSec);
    private static native void nativeSampleAuditionStop();
    private static native String nativeSamplePreviewState();
    private static native void nativeSamplePreviewStop();
    /**
     * Called on the calling thread before the load is queued, so the token exists before
     * nativeSamplePreviewLoad runs on the pool.
     */
    private static native long nativeSamplePreviewBegin();
    private static native String nativeSamplePreviewLoad(long token, int fd, String origin, String track, int osc);
    private static native String nativeSamplesStatus();
    private static native String nativeSampleStoreStats();

    // --- UI selection ---

    private static native void nativeSetUiSelection(String pad, int step, boolean rec, boolean learn, boolean silent);


    /**
     * Run on the loads lane by the recoveryPinImport action.
     */
    private static native String nativeRecoveryPinImport(String pinId);

    static native String nativeMidiDeviceList(String connectedJson);

    /**
     * Returns false on timeout; midiInputWake calls it over and over from its notifier thread.
     */
    private static native boolean nativeWaitForMidiInput(int timeoutMs);

    /**
     * Created on demand under the app's files directory; its absolute path is handed to
     * nativeSetStateDir during process setup.
     */
    private File stateDir() {
        File dir = new File(cordova.getActivity().getFilesDir(), "state");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    // Sample store, kept in the no-backup directory.
    private File samplesDir() {
        // Unlike stateDir, this does not create the directory; only its path is passed to the
        // engine.
        return new File(cordova.getActivity().getNoBackupFilesDir(), "samples");
    }

    // --- Lifecycle ---

    // The live instance. Calls reaching any other instance (a superseded
    // page) are refused. Static because the native engine is process-wide.
    private static volatile AudioEnginePlugin current;

    // Process-scope setup runs once per process, not once per page load.
    private static boolean processInitDone;

    /**
     * Set in initPlugin from MidiPlatform.acquire and released in onDestroy. setBackgrounded,
     * onRequestPermissionResult and the BLE and MIDI actions dereference it without a null check.
     */
    private MidiPlatform midi;

    /**
     * The same object is passed to MidiPlatform.acquire and later to release, so it is a final
     * per-instance field. It forwards device and BLE changes to this instance's listeners.
     */
    private final MidiPlatform.View midiView = new MidiPlatform.View() {
        @Override
        public void midiDevicesChanged() {
            fireMidiDeviceChange();
        }

        @Override
        public void bleChanged() {
            fireBleChange();
        }
    };

    @Override
    protected void pluginInitialize() {
        // initPlugin runs inside a catch-all, so any failure, an Error included, goes to
        // rethrowOnMain instead of propagating from this call.
        try {
            initPlugin();
        } catch (Throwable t) {
            rethrowOnMain(t);
        }
    }

    /** Rethrows an init failure on the main thread, where nothing catches it. */
    private static void rethrowOnMain(Throwable t) {
        // The throw happens when the main looper runs the posted task. Checked throwables are
        // wrapped once in RuntimeException; RuntimeException and Error pass through unchanged.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        });
    }

    /**
     * Order: Cordova's own initialisation, then taking the gate, then process setup, then this
     * instance's MIDI attachment, then a posted report of the activity's lifecycle state.
     */
    private void initPlugin() {
        super.pluginInitialize();
        // Gate first (see `current`); the process init stays one-shot.
        current = this;
        // processInitDone is read and set only here. The first instance in a process runs
        // initProcess with the application context, and later instances skip it.
        if (!processInitDone) {
            processInitDone = true;
            initProcess(cordova.getActivity().getApplicationContext());
        }
        // Each instance acquires its own MIDI attachment with midiView; onDestroy releases it.
        midi = MidiPlatform.acquire(cordova.getActivity(), midiView);
        // Report the activity's lifecycle state once the current main-thread work is done.
        new Handler(Looper.getMainLooper()).post(() -> setBackgrounded(
                !cordova.getActivity().getLifecycle().getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED)));
    }

    /**
     * The engine gets its state and sample directories and the build id first. It then starts with
     * purchase unlocked set to false and source none, and only after that are the crash handler,
     * device callback, billing, trim callbacks and focus notifier hooked up. Both BillingPlugin
     * callbacks push licence JSON to the live page. The second also returns to BillingPlugin
     * whatever the engine returns after merging the trial witness.
     */
    private void initProcess(Context app) {
        nativeSetStateDir(stateDir().getAbsolutePath(), buildId(), samplesDir().getAbsolutePath());
        nativeSetPurchase(false, "none");
        installUncaughtHandler();
        registerAudioDeviceCallback(app);
        BillingPlugin.onEngineReady(app, nativeIsStoreBuild(),
            (unlocked, source) -> licenceChanged(nativeSetPurchase(unlocked, source)),
            witness -> {
              String keep = nativeMergeTrialWitness(witness);
              licenceChanged(nativeLicenceState());
              return keep;
            });
        registerTrimMemoryCallback(app);
        startTransportFocusNotifier(app);
    }

    // --- Transport audio focus ---
    //
    // Audio focus is held while the transport plays. A daemon thread waits
    // on the engine's transport state and, on each change, requests or
    // abandons focus on the main thread and forwards the state to
    // BackgroundAudioService.
    private static boolean focusHeld;
    /**
     * Set once by startTransportFocusNotifier; requestFocus and abandonFocus do nothing while it
     * is null, that is, before process setup.
     */
    private static AudioManager focusAm;
    private static AudioFocusRequest focusRequest;
    /**
     * A main-looper handler shared by the focus request's listener and the notifier's posts, so
     * all focus work runs on the main thread.
     */
    private static Handler mainHandler;
    // Bit masks of the transport state word, as the engine defines them.
    private static final int TRANSPORT_PLAYING = nativeTransportStatePlaying();
    private static final int TRANSPORT_SONG = nativeTransportStateSong();

    private static void startTransportFocusNotifier(Context app) {
        focusAm = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Delayed gain is refused, so requestAudioFocus answers either granted or failed, never
        // delayed. Focus changes are delivered on mainHandler.
        focusRequest = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(
                        AudioEnginePlugin::onAudioFocusChange, mainHandler)
                .build();
        // The loop never exits, and the thread is a daemon, so it does not hold up JVM exit. last
        // starts at 0, so nothing is posted until the engine reports a nonzero state.
        Thread t = new Thread(() -> {
            int last = 0;
            for (;;) {
                // Returns after a change or after 1000 ms. A state equal to the last one,
                // including a timeout with no change, is skipped.
                int state = nativeAwaitTransportState(1000);
                if (state == last) continue;
                last = state;
                // Both flags come from the same state word before the post, so the main thread
                // sees a consistent pair. Example: a state with the playing bit set and the song
                // bit clear requests focus and reports playing true, song false; a later state of
                // 0 abandons focus.
                final boolean playingNow = (state & TRANSPORT_PLAYING) != 0;
                final boolean songNow = (state & TRANSPORT_SONG) != 0;
                mainHandler.post(() -> {
                    if (playingNow) requestFocus(); else abandonFocus();
                    BackgroundAudioService.setTransportState(playingNow, songNow);
                });
            }
        }, "transport-focus-notifier");
        t.setDaemon(true);
        t.start();
    }

    private static void requestFocus() {
        // A repeat request while focus is held is skipped. focusHeld becomes true only on
        // AUDIOFOCUS_REQUEST_GRANTED. A failed request leaves it false, and nothing retries until
        // the next state change reports playing.
        if (focusHeld || focusAm == null) return;
        int r = focusAm.requestAudioFocus(focusRequest);
        focusHeld = (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.i("SiliciumAudio", "audio focus request -> " + r);
    }

    private static void abandonFocus() {
        if (!focusHeld || focusAm == null) return;
        // focusHeld is cleared before the abandon call, so it reads false whatever the abandon
        // call returns.
        focusHeld = false;
        int r = focusAm.abandonAudioFocusRequest(focusRequest);
        Log.i("SiliciumAudio", "audio focus abandon -> " + r);
    }

    // The engine decides whether a focus change means giving focus up.
    private static void onAudioFocusChange(int change) {
        Log.i("SiliciumAudio", "audio focus change " + change);
        // Runs on mainHandler, as passed to the focus request builder.
        if (nativeAudioFocusChange(change)) abandonFocus();
    }

    // --- Memory trim ---
    //
    // Besides the system's trim callbacks, the engine schedules a periodic
    // trim beat; a negative delay leaves it unscheduled.
    private static Handler trimTimer;
    /**
     * A single shared runnable, so removeCallbacks in scheduleTrimBeat can find and cancel a
     * pending tick.
     */
    private static final Runnable trimTick = new Runnable() {
        @Override public void run() {
            // A nonzero tick result means the store changed, and the live page is told. The beat
            // is rescheduled afterwards either way.
            if (nativeMemoryPressureTick() != 0) {
                storeChanged();
            }
            scheduleTrimBeat();
        }
    };

    private static void scheduleTrimBeat() {
        // Created lazily on first use and bound to the main looper, so trim ticks run on the main
        // thread.
        if (trimTimer == null)
            trimTimer = new Handler(Looper.getMainLooper());
        // Removing first leaves at most one tick pending, however often scheduling is requested.
        // Example: onTrimMemory arrives while a tick is due; the old tick is dropped and a new one
        // is posted after the engine's current delay.
        trimTimer.removeCallbacks(trimTick);
        long ms = nativeTrimBeatDelayMs();
        // A delay of 0 posts the tick for the next turn of the main loop. A negative delay stops
        // the beat until a system trim callback calls scheduleTrimBeat again.
        if (ms >= 0) trimTimer.postDelayed(trimTick, ms);
    }

    private static void registerTrimMemoryCallback(Context app) {
        // Registered on the application context, so trim callbacks reach this process-wide
        // listener rather than one activity.
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override public void onTrimMemory(int level) {
                nativeTrimMemory(level);
                storeChanged();
                scheduleTrimBeat();
            }
            @Override public void onLowMemory() {
                // onLowMemory carries no level, so the engine is given
                // ComponentCallbacks2.TRIM_MEMORY_COMPLETE.
                nativeTrimMemory(TRIM_MEMORY_COMPLETE);
                storeChanged();
                scheduleTrimBeat();
            }
            @Override public void onConfigurationChanged(Configuration c) {}
        });
    }

    // Records uncaught Java throws with the engine, then chains to the
    // prior handler so the default crash handling still runs.
    private static boolean uncaughtInstalled = false;
    /**
     * The flag keeps a second call from chaining this handler onto itself; initProcess is its only
     * caller here.
     */
    private void installUncaughtHandler() {
        if (uncaughtInstalled) return;
        uncaughtInstalled = true;
        // The handler present at install time is captured and called after recording, so the
        // earlier crash handling still runs.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                // The message is e.toString(), the thread name goes in the fourth argument and the
                // printed stack in the last. Any failure while recording is swallowed, so the
                // chained call below always happens.
                nativeCrashRecord("java", e.toString(), "",
                    t == null ? "" : t.getName(), sw.toString());
            } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    // Our own most recent process exit as the OS reports it; null before
    // API 30, when none is recorded, or when the lookup fails.
    private JSONObject lastExitReason() {
        // ApplicationExitInfo and getHistoricalProcessExitReasons need API 30,
        // Build.VERSION_CODES.R.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            ActivityManager am = (ActivityManager)
                    cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            String pkg = cordova.getActivity().getPackageName();
            // A pid of 0 asks for the records of all the package's processes, capped at 12.
            List<ApplicationExitInfo> l =
                    am.getHistoricalProcessExitReasons(pkg, 0, 12);
            if (l == null || l.isEmpty()) return null;
            ApplicationExitInfo e = null;
            // Only a record whose process name equals the package name is taken, and the loop
            // stops at the first one in list order. Records from the package's other processes are
            // skipped.
            for (ApplicationExitInfo c : l) {
                if (pkg.equals(c.getProcessName())) { e = c; break; }
            }
            if (e == null) return null;
            // Each field is copied into JSON. pendingIncident and incidentDismiss pass its string
            // form to the engine, or an empty string when this method returns null.
            JSONObject o = new JSONObject();
            o.put("reason", e.getReason());
            o.put("description", e.getDescription());
            o.put("status", e.getStatus());
            o.put("timestamp", e.getTimestamp());
            o.put("importance", e.getImportance());
            o.put("process", e.getProcessName());
            return o;
        } catch (Exception ex) {
            Log.w("SiliciumAudio", "lastExitReason failed", ex);
            return null;
        }
    }

    // --- Sharing a diagnostics report ---

    // FileProvider authority suffix, appended to the package name.
    private static final String REPORT_AUTHORITY = ".silicium.reportprovider";

    // Cache directory for staged report files, emptied before each share.
    private File reportShareDir() {
        // Lives in the cache directory. listFiles returns null while the directory does not exist,
        // so the first call skips the deletion and creates the directory.
        File d = new File(cordova.getActivity().getCacheDir(), "reports");
        File[] old = d.listFiles();
        // Old staged files are deleted before reuse, so only the current report's files remain.
        if (old != null) for (File f : old) f.delete();
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Overwrites the named file with bytes, closing the stream even if the write throws, then
     * returns a content URI. FileProvider.getUriForFile throws IllegalArgumentException if the
     * authority built from the package name and REPORT_AUTHORITY has no provider, or if the file
     * lies outside the provider's configured paths.
     */
    private Uri stage(File dir, String name, byte[] bytes) throws IOException {
        File f = new File(dir, name);
        FileOutputStream os = new FileOutputStream(f);
        try { os.write(bytes); } finally { os.close(); }
        return FileProvider.getUriForFile(
            cordova.getActivity(),
            cordova.getActivity().getPackageName() + REPORT_AUTHORITY,
            f);
    }

    // With project bytes the report and the project go as attachments;
    // otherwise the report text is sent inline.
    private boolean shareReport(String mode, String text,
                                boolean includeProject) {
        // The project is fetched only when asked for. A null or empty result falls through to the
        // inline text branch below.
        byte[] projectBytes = includeProject ? nativeReportProjectBytes() : null;
        String subject = "Silicium report — " + Build.MANUFACTURER + " " + Build.MODEL;
        // Any mode other than email, including the default share, uses a generic send.
        boolean email = "email".equals(mode);
        Intent i;
        // Attachment branch: both files are staged, and a staging failure returns false before any
        // intent is started.
        if (projectBytes != null && projectBytes.length != 0) {
            File dir = reportShareDir();
            // A null text gives an empty report attachment instead of failing.
            byte[] report = text == null
                ? new byte[0]
                : text.getBytes(StandardCharsets.UTF_8);
            ArrayList<Uri> uris = new ArrayList<>();
            try {
                uris.add(stage(dir, "silicium-report.txt", report));
                uris.add(stage(dir, "silicium-project.silicium-project", projectBytes));
            } catch (IOException e) {
                Log.w("SiliciumAudio", "report staging failed", e);
                return false;
            }
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("text/plain");
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Without this read grant the receiving app could not open the content URIs.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT,
                "Silicium diagnostics report, with the project attached. "
                + "Both files are attachments.");
            if (email) {
                i.putExtra(Intent.EXTRA_EMAIL,
                    new String[] { "reports@mail.example" });
                // The selector limits matching to apps that handle mailto, while the intent itself
                // still carries the attachments.
                i.setSelector(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:")));
            }
        } else {
            // Inline branch: email goes through a mailto SENDTO intent, and anything else as a
            // plain-text send.
            if (email) {
                i = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:reports@mail.example"));
            } else {
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
            }
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The chooser wraps the intent. If no activity can take it, false is returned and the page
        // gets 0.
        Intent chooser = Intent.createChooser(i, "Send report");
        try {
            cordova.getActivity().startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Device facts for the diagnostics report.
    private JSONObject deviceInfo() throws JSONException {
        Context ctx = cordova.getActivity();
        JSONObject o = new JSONObject();
        o.put("deviceModel", Build.MODEL);
        o.put("deviceManufacturer", Build.MANUFACTURER);
        o.put("androidRelease", Build.VERSION.RELEASE);
        o.put("androidSdk", Build.VERSION.SDK_INT);
        String[] abis = Build.SUPPORTED_ABIS;
        // Only the first, preferred ABI is reported, or an empty string when the list is missing
        // or empty.
        o.put("abi", abis != null && abis.length > 0 ? abis[0] : "");
        o.put("processName", ctx.getPackageName());
        PackageInfo pi = ownPackageInfo();
        o.put("appVersion", pi.versionName);
        // The same lastUpdateTime that buildId() passes to the engine, here as a string.
        o.put("buildId", String.valueOf(pi.lastUpdateTime));
        ActivityManager am = (ActivityManager)
            ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // availMem, totalMem and lowMemory come from the system's MemoryInfo snapshot taken by
        // this call.
        am.getMemoryInfo(mi);
        o.put("freeRamBytes", mi.availMem);
        o.put("totalRamBytes", mi.totalMem);
        o.put("lowMemory", mi.lowMemory);
        // Storage is measured on the volume that holds the files directory.
        StatFs fs = new StatFs(ctx.getFilesDir().getAbsolutePath());
        o.put("storageFreeBytes", fs.getAvailableBytes());
        o.put("storageTotalBytes", fs.getTotalBytes());
        return o;
    }

    /** Our own package record. The lookup cannot fail for the running
     *  package, so a failure is treated as an illegal state. */
    private PackageInfo ownPackageInfo() {
        Context ctx = cordova.getActivity();
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The package's last-update time, used as the build identity. */
    private long buildId() {
        // lastUpdateTime changes whenever the package is installed or updated, so the engine sees
        // a new build id after each update.
        return ownPackageInfo().lastUpdateTime;
    }

    // Reports, once, that the app was restored from a backup. The marker
    // lives in the no-backup directory and is deleted on read; the stamp,
    // when readable, tells when the backup was made.
    private static final String BACKUP_STAMP = "backup_made_at";

    /**
     * Returns {restored:false} when there is no marker. Otherwise the stamp in the backed-up files
     * directory is read as a trimmed decimal long; a missing, unreadable or non-numeric stamp
     * leaves madeAt as JSON null. Example: a stamp holding 42 and a newline gives {restored:true,
     * madeAt:42}.
     */
    private String takeRestoreNotice() throws JSONException {
        Context ctx = cordova.getActivity();
        File marker = new File(ctx.getNoBackupFilesDir(), "restored_from_backup");
        JSONObject o = new JSONObject();
        if (!marker.exists()) {
            o.put("restored", false);
            return o.toString();
        }
        Object madeAt = JSONObject.NULL;
        File stamp = new File(ctx.getFilesDir(), BACKUP_STAMP);
        if (stamp.isFile()) {
            try {
                madeAt = Long.parseLong(new String(
                    Files.readAllBytes(stamp.toPath()),
                    StandardCharsets.UTF_8).trim());
            } catch (IOException | NumberFormatException e) {
                Log.w("SiliciumAudio", "unreadable backup stamp", e);
            }
        }
        // Deleting the marker makes the notice one-shot. If the delete fails, the next call
        // reports the restore again.
        if (!marker.delete()) {
            Log.w("SiliciumAudio", "could not clear the restore marker");
        }
        o.put("restored", true);
        o.put("madeAt", madeAt);
        return o.toString();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Called on every pause, multitasking ones included, after Cordova's own handling.
        nativePersistOnPause();
    }

    /** Stops the transport, asks the stream to pause and gives up audio focus. */
    static void quiesceForClose() {
        // Static and not gated by current, so it acts whether or not a page is live.
        nativeTransportStop();
        nativeRequestStreamPause();
        abandonFocus();
    }

    static boolean isTransportPlaying() {
        return nativeTransportPlaying();
    }

    /** A media-session playback action, decoded by the engine and handed to
     *  the current page. Dropped when no page listens. */
    static void remoteButton(long playbackAction) {
        tellView(nativeRemoteButton(playbackAction));
    }

    /** A transport key code, decoded by the engine and handed to the
     *  current page. */
    static void remoteKey(int keyCode) {
        tellView(nativeRemoteKey(keyCode));
    }

    /**
     * current is read once into a local, so it cannot change between the null check and its use.
     * Nothing is sent when there is no live instance, no remote-transport listener, or the message
     * is empty. keepCallback leaves the page's callback open for later messages.
     */
    private static void tellView(String msg) {
        AudioEnginePlugin p = current;
        CallbackContext cb = p == null ? null : p.remoteTransportCb;
        if (cb == null || msg.isEmpty()) return;
        PluginResult res = new PluginResult(PluginResult.Status.OK, msg);
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }

    /** Tells the engine and BLE-MIDI whether the app is in the background.
     *  Only the current instance acts. */
    void setBackgrounded(boolean backgrounded) {
        // Only the live instance acts, so a call posted by an instance that has since been
        // superseded does nothing.
        if (current != this) return;
        nativeSetBackgrounded(backgrounded ? 1 : 0);
        // ble() can be null, in which case only the engine is told.
        BleMidi ble = midi.ble();
        if (ble != null) ble.setForeground(!backgrounded);
        // The page's store listener is nudged after the backgrounded flag changes.
        fireStoreChange();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // The live instance does nothing more on resume.
        if (current == this) return;
        // A superseded instance came back to the front: it takes over again
        // and reloads its page.
        current = this;
        // current is set first; otherwise setBackgrounded's gate would make it return at once.
        setBackgrounded(false);
        Log.i("AudioEnginePlugin", "superseded instance back in front: page reloaded");
        // The page's current URL is reloaded in place, without clearing history.
        webView.loadUrlIntoView(webView.getUrl(), false);
    }

    @Override
    public void onDestroy() {
        // Release the gate, if still ours, and this instance's MIDI attach.
        if (current == this) current = null;
        // MIDI is released only if initPlugin got as far as acquiring it.
        if (midi != null) MidiPlatform.release(midiView);
        super.onDestroy();
    }

    /**
     * Set by setBleListener and read once into a local in fireBleChange, because another thread
     * can replace it.
     */
    private volatile CallbackContext bleListenerCb;

    private void fireBleChange() {
        CallbackContext cb = bleListenerCb;
        if (cb == null) return;
        PluginResult res = new PluginResult(PluginResult.Status.OK, "ble");
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }

    // Asks for the BLE permissions on the UI thread unless already granted.
    private void bleAskPermission(BleMidi ble) {
        // Nothing happens if the BLE permissions are already granted. isBlocked is read before the
        // hop to the UI thread and passed on to asking.
        if (ble.granted()) return;
        final boolean settings = ble.isBlocked();
        final Activity a = cordova.getActivity();
        a.runOnUiThread(() -> {
            ble.asking(a, settings);
            // The request code REQ_BLE_PERMISSION lets onRequestPermissionResult recognise the
            // answer.
            cordova.requestPermissions(this, REQ_BLE_PERMISSION, BleMidi.permissions());
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result with another request code, or with no BLE support, is ignored.
        BleMidi ble = midi.ble();
        if (requestCode == REQ_BLE_PERMISSION && ble != null) {
            Activity a = cordova.getActivity();
            // When BleMidi says so, send the user to the app's settings page.
            if (!ble.permissionAnswered(a)) return;
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", a.getPackageName(), null)));
        }
    }

    /**
     * The request code for the BLE permission prompt, matched in onRequestPermissionResult.
     */
    private static final int REQ_BLE_PERMISSION = 0x0B1E;

    private volatile CallbackContext midiListenerCb;

    private void fireMidiDeviceChange() {
        CallbackContext cb = midiListenerCb;
        if (cb == null) return;
        PluginResult res = new PluginResult(PluginResult.Status.OK, "change");
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }

    // --- Engine → page push channel ---
    //
    // A notifier is a daemon thread that loops on a blocking native wait and
    // pushes to the current page only when the wait reports an event. One
    // notifier per name per process.
    private static final Set<String> notifiers = new HashSet<>();

    /**
     * synchronized guards the HashSet. add returns false for a name already started, so each name
     * gets one thread for the life of the process, across page reloads. The thread calls wake
     * forever; each wake blocks in a native wait with a timeout, so the loop does not spin.
     */
    private static synchronized void notifier(String name, Runnable wake) {
        if (!notifiers.add(name)) return;
        Thread t = new Thread(() -> {
            for (;;) wake.run();
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Waits up to 1000 ms. current is read after the wait, so an event goes to whichever instance
     * is live at that moment and is dropped when none is.
     */
    private static void midiInputWake() {
        boolean ready = nativeWaitForMidiInput(1000);
        AudioEnginePlugin p = current;
        if (ready && p != null) p.fireMidiInput();
    }

    /**
     * On an event, the engine's restart-event JSON goes to the same device listener that audio
     * device changes use.
     */
    private static void streamWake() {
        boolean fired = nativeWaitForStreamEvent(1000);
        AudioEnginePlugin p = current;
        if (fired && p != null) p.tellDeviceListener(nativeStreamRestartEvent());
    }

    /**
     * Waits up to 5000 ms; an empty array means there is nothing to push.
     */
    private static void statsWake() {
        int[] st = nativeAwaitStatsPush(5000);
        AudioEnginePlugin p = current;
        if (st.length > 0 && p != null) p.pushStats(st);
    }

    private static void samplePreviewWake() {
        String st = nativeAwaitSamplePreview(5000);
        AudioEnginePlugin p = current;
        if (st != null && p != null) p.pushSamplePreview(st);
    }

    private volatile CallbackContext statsListenerCb;

    /**
     * Each int becomes a JSON array element, in order.
     */
    private void pushStats(int[] st) {
        CallbackContext cb = statsListenerCb;
        if (cb == null) return;
        JSONArray arr = new JSONArray();
        for (int v : st) arr.put(v);
        PluginResult res = new PluginResult(PluginResult.Status.OK, arr);
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }

    private volatile CallbackContext samplePreviewListenerCb;

    private void pushSamplePreview(String json) {
        CallbackContext cb = samplePreviewListenerCb;
        if (cb == null) return;
        PluginResult res = new PluginResult(PluginResult.Status.OK, json);
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }

    private volatile CallbackContext midiInputListenerCb;

    private void fireMidiInput() {
        CallbackContext cb = midiInputListenerCb;
        if (cb == null) return;
        PluginResult res = new PluginResult(PluginResult.Status.OK, "midi");
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }

    private volatile CallbackContext storeListenerCb;

    /**
     * One gate per instance, reset when the page registers its store listener.
     */
    private final StoreChangeGate storeGate = new StoreChangeGate();

    private volatile CallbackContext licenceListenerCb;

    /**
     * Static entry point for code with no instance, such as the trim callbacks; it routes to the
     * live instance only.
     */
    private static void storeChanged() {
        AudioEnginePlugin p = current;
        if (p != null) p.fireStoreChange();
    }

    /**
     * The same routing, for licence JSON coming from the billing callbacks.
     */
    private static void licenceChanged(String json) {
        AudioEnginePlugin p = current;
        if (p != null) p.fireLicenceChange(json);
    }

    /** Pushes the store's edit generation to the page, through the gate. */
    private void fireStoreChange() {
        // With no store listener, nothing is read or sent.
        CallbackContext cb = storeListenerCb;
        if (cb == null) return;
        // The gate is given nativeGeneration as the value source and a sender. The sender narrows
        // the long generation to int and keeps the callback open.
        storeGate.fire(
                AudioEnginePlugin::nativeGeneration,
                gen -> {
                    PluginResult res
                            = new PluginResult(PluginResult.Status.OK, (int) gen);
                    res.setKeepCallback(true);
                    cb.sendPluginResult(res);
                });
    }

    private void fireLicenceChange(String json) {
        CallbackContext cb = licenceListenerCb;
        if (cb == null) return;
        PluginResult res = new PluginResult(PluginResult.Status.OK, json);
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }

    // Feeds the engine the output device list at start and on every
    // added/removed callback; the engine's answer goes to the page.
    private static void registerAudioDeviceCallback(Context app) {
        // No audio manager means no device tracking at all.
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // This first call gives the engine every output device. Its return value is not forwarded
        // to the page.
        nativeAudioDevices("init", audioDeviceFacts(am, null, null));
        AudioDeviceCallback cb = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                tellView(nativeAudioDevices("added", audioDeviceFacts(am, added, null)));
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                tellView(nativeAudioDevices("removed", audioDeviceFacts(am, null, removed)));
            }

            // Reads current at callback time, so device changes reach the live page and are
            // dropped when there is none.
            private void tellView(String events) {
                AudioEnginePlugin p = current;
                if (p != null) p.tellDeviceListener(events);
            }
        };
        // The callbacks run on their own looper thread, not the main thread; the thread is started
        // before its looper is used.
        HandlerThread t = new HandlerThread("silicium-audiodev");
        t.start();
        am.registerAudioDeviceCallback(cb, new Handler(t.getLooper()));
    }

    /**
     * Builds {rows, added, removed}: rows lists every current output device, added the new
     * devices, and removed the ids that are gone. Example: unplugging device 7 gives added [] and
     * removed [7]. JSONException is turned into IllegalStateException, so the callbacks need no
     * checked handling.
     */
    private static String audioDeviceFacts(AudioManager am, AudioDeviceInfo[] added, AudioDeviceInfo[] removed) {
        JSONObject facts = new JSONObject();
        try {
            facts.put("rows", audioDeviceRows(am.getDevices(
                    AudioManager.GET_DEVICES_OUTPUTS)));
            facts.put("added", audioDeviceRows(added));
            JSONArray gone = new JSONArray();
            if (removed != null) for (AudioDeviceInfo d : removed) gone.put(d.getId());
            facts.put("removed", gone);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return facts.toString();
    }

    /**
     * A null array gives an empty list. org.json drops a key put with a null value, so a device
     * with no product name has no name field rather than a null one.
     */
    private static JSONArray audioDeviceRows(AudioDeviceInfo[] devs) throws JSONException {
        JSONArray rows = new JSONArray();
        if (devs == null) return rows;
        for (AudioDeviceInfo d : devs) {
            JSONObject o = new JSONObject();
            o.put("id", d.getId());
            o.put("type", d.getType());
            CharSequence name = d.getProductName();
            o.put("name", name == null ? null : name.toString());
            o.put("isSink", d.isSink());
            rows.put(o);
        }
        return rows;
    }

    /**
     * Shared by audio device events and stream restart events.
     */
    private void tellDeviceListener(String eventsJson) {
        CallbackContext cb = deviceListenerCb;
        if (cb == null) return;
        PluginResult res = new PluginResult(PluginResult.Status.OK, eventsJson);
        res.setKeepCallback(true);
        cb.sendPluginResult(res);
    }
    private volatile CallbackContext deviceListenerCb;


    /**
     * Set by setRemoteTransportListener and read by tellView for remote buttons and keys.
     */
    private volatile CallbackContext remoteTransportCb;

    // --- Cordova plugin method dispatch ---

    // Set once this instance has refused a call, so the refusal is logged once.
    private boolean refusalLogged;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // A superseded instance refuses every call and answers with an error.
        if (current != this) {
            if (!refusalLogged) {
                refusalLogged = true;
                Log.w("AudioEnginePlugin", "superseded: this page's calls are refused, from '" + action + "'");
            }
            // Returning true tells Cordova the action was handled, so the page sees this
            // superseded error rather than an invalid-action error.
            callbackContext.error("superseded");
            return true;
        }
        // An Error from a dispatched call is rethrown as a RuntimeException.
        try {
            return dispatch(action, args, callbackContext);
        } catch (Error e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each case reads its arguments from the JSON array by position, calls the engine, and answers
     * the callback. Returning false sends an unknown action back to Cordova. Cases that change the
     * project store call fireStoreChange after answering.
     */
    private boolean dispatch(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        try {
        // Whatever a case throws, checked or not, leaves through rethrowUnchecked without being
        // wrapped.
        switch (action) {
            case "init": {
                callbackContext.success(nativeInit());
                return true;
            }
            case "shutdown": {
                nativeShutdown();
                callbackContext.success();
                return true;
            }
            case "startOutputCapture": {
                float seconds = (float) args.getDouble(0);
                nativeStartOutputCapture(seconds);
                callbackContext.success();
                return true;
            }
            case "stopOutputCapture": {
                // The capture always goes to legato_capture.wav in the files directory. The answer
                // is the path, a bar, then the frame count, for example a path ending in
                // legato_capture.wav|48000.
                String path = cordova.getActivity().getFilesDir().getAbsolutePath()
                        + "/legato_capture.wav";
                long frames = nativeStopOutputCapture(path);
                callbackContext.success(path + "|" + frames);
                return true;
            }
            case "debugZombieStream": {
                nativeDebugZombieStream(args.getBoolean(0));
                callbackContext.success();
                return true;
            }
            case "dumpCoverage": {
                // args: [name]; written to filesDir/name.
                String name = args.getString(0);
                // The page's name is joined to the files directory with a slash, as given.
                String path = cordova.getActivity().getFilesDir().getAbsolutePath()
                        + "/" + name;
                int rc = nativeDumpCoverage(path);
                callbackContext.success(path + "|" + rc);
                return true;
            }
            case "midiOutCaptureArm": {
                nativeMidiOutCaptureArm(args.getBoolean(0));
                callbackContext.success();
                return true;
            }
            case "midiOutCaptureDrain": {
                callbackContext.success(nativeMidiOutCaptureDrain());
                return true;
            }
            case "midiOutHandoffCaptureArm": {
                nativeMidiOutHandoffCaptureArm(args.getBoolean(0));
                callbackContext.success();
                return true;
            }
            case "midiOutHandoffCaptureDrain": {
                callbackContext.success(nativeMidiOutHandoffCaptureDrain());
                return true;
            }
            case "midiTestRoute": {
                nativeMidiTestRoute(args.getInt(0), args.getInt(1));
                callbackContext.success();
                return true;
            }
            case "midiInjectIn": {
                nativeMidiInjectIn(args.getInt(0), args.getInt(1), args.getInt(2),
                        args.getInt(3), args.getDouble(4));
                callbackContext.success();
                return true;
            }
            case "setBleListener": {
                // Listener registration: NO_RESULT with keepCallback holds the page's callback
                // open for later pushes. Registering again replaces the previous callback, which
                // then gets nothing more.
                bleListenerCb = callbackContext;
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "bleAvailable": {
                // Answers 1 when BLE MIDI is available, else 0.
                callbackContext.success(midi.ble() != null ? 1 : 0);
                return true;
            }
            case "bleSetPrefs": {
                BleMidi ble = midi.ble();
                if (ble != null) ble.setPrefs(args.getJSONArray(0), args.getBoolean(1));
                callbackContext.success();
                return true;
            }
            case "bleDialog": {
                boolean open = args.getBoolean(0);
                BleMidi ble = midi.ble();
                if (ble != null) {
                    ble.setDialog(open);
                    // Opening the dialog asks for the permission unless it is blocked.
                    if (open && !ble.isBlocked()) bleAskPermission(ble);
                }
                callbackContext.success();
                return true;
            }
            case "bleAllow": {
                BleMidi ble = midi.ble();
                if (ble != null) bleAskPermission(ble);
                callbackContext.success();
                return true;
            }
            case "bleView": {
                callbackContext.success(nativeBleView());
                return true;
            }
            case "midiListDevices": {
                // MidiPlatform answers the callback itself.
                midi.listDevices(callbackContext);
                return true;
            }
            case "midiRigPatch": {
                callbackContext.success(nativeMidiRigPatch(args.getString(0)));
                // A rig patch changes stored state, so the store listener is nudged after
                // answering.
                fireStoreChange();
                return true;
            }
            case "midiRetryOpen": {
                nativeMidiRetryOpen();
                callbackContext.success();
                return true;
            }
            case "midiSend": {
                int devId = args.getInt(0);
                JSONArray bytesJson = args.getJSONArray(1);
                // The sample time arrives as a JS number and is truncated toward zero to long.
                // Each byte element is copied into an int array of the same length.
                long atSample = (long) args.getDouble(2);
                int[] bytes = new int[bytesJson.length()];
                for (int k = 0; k < bytes.length; k++) bytes[k] = bytesJson.getInt(k);
                nativeMidiSend(devId, bytes, atSample);
                callbackContext.success();
                return true;
            }
            case "midiDrainEvents": {
                int[] flat = nativeMidiDrainEvents();
                JSONArray out = new JSONArray();
                for (int v : flat) out.put(v);
                callbackContext.success(out);
                return true;
            }
            case "setUiSelection": {
                String selPad = args.getString(0);
                int selStep = args.getInt(1);
                boolean rec = args.getBoolean(2);
                boolean thru = args.getBoolean(3);
                boolean silent = args.getBoolean(4);
                nativeSetUiSelection(selPad, selStep, rec, thru, silent);
                callbackContext.success();
                return true;
            }
            case "armMidiLearn": {
                String pad = args.getString(0);
                int paramId = args.getInt(1);
                boolean outRow = args.getBoolean(2);
                double min = args.getDouble(3);
                double max = args.getDouble(4);
                // min and max are narrowed from double to float for the engine.
                nativeArmMidiLearn(pad, paramId, outRow, (float) min, (float) max);
                callbackContext.success();
                return true;
            }
            case "cancelMidiLearn": {
                nativeCancelMidiLearn();
                callbackContext.success();
                return true;
            }
            case "setLearnListenAll": {
                nativeSetLearnListenAll(args.getBoolean(0));
                callbackContext.success();
                return true;
            }
            case "drainMidiUiEvents": {
                // The float elements are put in order as JSON numbers.
                float[] flat = nativeDrainMidiUiEvents();
                JSONArray out = new JSONArray();
                for (float v : flat) out.put(v);
                callbackContext.success(out);
                return true;
            }
            case "setMidiDeviceListener": {
                midiListenerCb = callbackContext;
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "setStatsListener": {
                statsListenerCb = callbackContext;
                // The engine's stats push state is cleared first, then notifier makes sure the
                // thread exists; it starts one only on the first registration in the process.
                nativeStatsPushForget();
                notifier("audio-stats-notifier", AudioEnginePlugin::statsWake);
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "setSamplePreviewListener": {
                samplePreviewListenerCb = callbackContext;
                nativeSamplePreviewForget();
                notifier("sample-preview-notifier",
                        AudioEnginePlugin::samplePreviewWake);
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "setDeviceChangeListener": {
                deviceListenerCb = callbackContext;
                // Stream restart events flow only once a device listener has been registered,
                // because that registration starts their notifier.
                notifier("stream-restart-notifier",
                        AudioEnginePlugin::streamWake);
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "setStoreChangeListener": {
                storeListenerCb = callbackContext;
                storeGate.reset();
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "setMidiInputListener": {
                midiInputListenerCb = callbackContext;
                notifier("midi-in-notifier", AudioEnginePlugin::midiInputWake);
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "restart": {
                callbackContext.success(nativeRestart());
                return true;
            }
            case "configure": {
                // args: performance mode, sharing mode, buffer multiplier, sample-rate hint.
                int perf = args.getInt(0);
                int sharing = args.getInt(1);
                int bufMult = args.getInt(2);
                int srHint = args.getInt(3);
                nativeConfigure(perf, sharing, bufMult, srHint);
                callbackContext.success();
                return true;
            }
            case "currentSample": {
                // As a decimal string, so the long keeps full precision in JS.
                callbackContext.success(String.valueOf(nativeCurrentSample()));
                return true;
            }
            case "sampleRate": {
                callbackContext.success(nativeSampleRate());
                return true;
            }
            case "trigger": {
                int deck = args.getInt(0);
                String pad = args.getString(1);
                // getLong truncates a fractional JS number.
                long atSample = args.getLong(2);
                long gateOffAt = args.getLong(3);
                double velocity = args.getDouble(4);
                int noteNum = args.getInt(5);
                // The later arguments are optional and read by position. With six arguments,
                // portamento is false, portaFrom -1, audSlot empty and audStep -1; with eight,
                // only audSlot and audStep take their defaults.
                boolean portamento = args.length() > 6 && args.getBoolean(6);
                int portaFrom = args.length() > 7 ? args.getInt(7) : -1;
                String audSlot = args.length() > 8 ? args.optString(8, "") : "";
                int audStep = args.length() > 9 ? args.getInt(9) : -1;
                nativeTrigger(deck, pad, atSample, gateOffAt, (float) velocity, noteNum, portamento, portaFrom,
                        audSlot, audStep);
                callbackContext.success();
                return true;
            }
            case "noteOff": {
                int deck = args.getInt(0);
                String pad = args.getString(1);
                long atSample = args.getLong(2);
                int noteNum = args.getInt(3);
                nativeNoteOff(deck, pad, atSample, noteNum);
                callbackContext.success();
                return true;
            }
            case "recordNoteOn": {
                String pad = args.getString(0);
                int noteNum = args.getInt(1);
                double vel = args.getDouble(2);
                // Optional 4th argument, defaulting to 0.
                double late = args.optDouble(3, 0.0);
                nativeRecordNoteOn(pad, noteNum, (float) vel, (float) late);
                callbackContext.success();
                return true;
            }
            case "recordNoteOff": {
                String pad = args.getString(0);
                int noteNum = args.getInt(1);
                nativeRecordNoteOff(pad, noteNum);
                callbackContext.success();
                return true;
            }
            case "testRecordNoteAt": {
                nativeTestRecordNoteAt(args.getString(0), args.getInt(1), args.getInt(2), (float) args.getDouble(3),
                        args.getInt(4));
                callbackContext.success();
                return true;
            }
            case "setRecordConfig": {
                boolean quantize = args.getBoolean(0);
                int latencySamp = args.getInt(1);
                boolean overdub = args.getBoolean(2);
                nativeSetRecordConfig(quantize, latencySamp, overdub);
                callbackContext.success();
                return true;
            }
            case "setMetronomeConfig": {
                boolean enabled = args.getBoolean(0);
                boolean precount = args.getBoolean(1);
                double level = args.getDouble(2);
                boolean clickAccent = args.getBoolean(3);
                nativeSetMetronomeConfig(enabled, precount, (float) level, clickAccent);
                callbackContext.success();
                return true;
            }
            case "recordParamPoint": {
                String pad = args.getString(0);
                int paramId = args.getInt(1);
                double v = args.getDouble(2);
                nativeRecordParamPoint(pad, paramId, (float) v);
                callbackContext.success();
                return true;
            }
            case "recordParamEnd": {
                String pad = args.getString(0);
                int paramId = args.getInt(1);
                nativeRecordParamEnd(pad, paramId);
                callbackContext.success();
                return true;
            }
            case "recordEndAll": {
                nativeRecordEndAll();
                callbackContext.success();
                return true;
            }
            case "sendPadMidiCtrl": {
                String pad = args.getString(0);
                int kind = args.getInt(1);
                int address = args.getInt(2);
                int value14 = args.getInt(3);
                nativeSendPadMidiCtrl(pad, kind, address, value14);
                callbackContext.success();
                return true;
            }
            case "sendPadMidiPatch": {
                nativeSendPadMidiPatch(args.getString(0));
                callbackContext.success();
                return true;
            }
            case "drainRecordedEdits": {
                long changed = nativeDrainRecordedEdits();
                // The long count is narrowed to int for the page.
                callbackContext.success((int) changed);
                fireStoreChange();
                return true;
            }
            case "allNotesOff": {
                int deck = args.getInt(0);
                int relSamp = args.getInt(1);
                nativeAllNotesOff(deck, relSamp);
                callbackContext.success();
                return true;
            }
            case "midiMonoNowMs": {
                // Sent as the decimal string of the double.
                callbackContext.success(Double.toString(nativeMidiMonoNowMs()));
                return true;
            }
            case "setPadParamAt": {
                int deck = args.getInt(0);
                String pad = args.getString(1);
                int param = args.getInt(2);
                double v = args.getDouble(3);
                long atSample = args.getLong(4);
                nativeSetPadParamAt(deck, pad, param, (float) v, atSample);
                callbackContext.success();
                return true;
            }
            case "getStats": {
                int[] stats = nativeGetStats();
                JSONArray out = new JSONArray();
                for (int v : stats) out.put(v);
                callbackContext.success(out);
                return true;
            }
            case "lfoTrigger": {
                int lfoSlot = args.getInt(0);
                String jobId = args.getString(1);
                nativeLfoTrigger(lfoSlot, jobId);
                callbackContext.success();
                return true;
            }
            case "setParamTouch": {
                int deck = args.getInt(0);
                String pad = args.getString(1);
                int id = args.getInt(2);
                int on = args.getInt(3);
                nativeSetParamTouch(deck, pad, id, on);
                callbackContext.success();
                return true;
            }
            case "setPadParamRamp": {
                int deck = args.getInt(0);
                String pad = args.getString(1);
                int id = args.getInt(2);
                float v = (float) args.getDouble(3);
                int rampSamples = args.getInt(4);
                nativeSetPadParamRamp(deck, pad, id, v, rampSamples);
                callbackContext.success();
                return true;
            }
            case "previewKitFxParam": {
                String kitId = args.getString(0);
                int id = args.getInt(1);
                float v = (float) args.getDouble(2);
                nativePreviewKitFxParam(kitId, id, v);
                callbackContext.success();
                return true;
            }
            case "offlineSetFadeOut": {
                // Both sample positions arrive as JS numbers and are truncated to long.
                long fadeStart = (long) args.getDouble(0);
                long fade = (long) args.getDouble(1);
                nativeOfflineSetFadeOut(fadeStart, fade);
                callbackContext.success();
                return true;
            }
            case "clearMasterFx": {
                nativeClearMasterFx(args.getInt(0));
                callbackContext.success();
                return true;
            }
            case "setLfoQuality": {
                nativeSetLfoQuality(args.getInt(0));
                callbackContext.success();
                return true;
            }
            case "setKbHold": {
                nativeSetKbHold(args.getInt(0));
                callbackContext.success();
                return true;
            }
            case "releaseKbLatched": {
                nativeReleaseKbLatched();
                callbackContext.success();
                return true;
            }
            case "setNoteVelocity": {
                nativeSetNoteVelocity((float) args.getDouble(0));
                callbackContext.success();
                return true;
            }
            case "setStreamPaused": {
                nativeSetStreamPaused(args.getInt(0));
                callbackContext.success();
                return true;
            }
            case "setPersistPaused": {
                nativeSetPersistPaused(args.getInt(0));
                callbackContext.success();
                return true;
            }
            case "requestStreamPause": {
                nativeRequestStreamPause();
                callbackContext.success();
                return true;
            }
            case "loadProject": {
                // The answer goes first and the store listener is told after it; applyEdit, undo
                // and redo follow the same order.
                String res = nativeLoadProject(args.getString(0));
                callbackContext.success(res);
                fireStoreChange();
                return true;
            }
            case "applyEdit": {
                long g = nativeApplyEdit(args.getString(0));
                // The new generation, narrowed to int, is the answer.
                callbackContext.success((int) g);
                fireStoreChange();
                return true;
            }
            case "checkpoint": {
                nativeCheckpoint();
                callbackContext.success();
                return true;
            }
            case "undo": {
                callbackContext.success(nativeUndo());
                fireStoreChange();
                return true;
            }
            case "redo": {
                callbackContext.success(nativeRedo());
                fireStoreChange();
                return true;
            }
            case "generation": {
                callbackContext.success((int) nativeGeneration());
                return true;
            }
            case "snapshot": {
                callbackContext.success(nativeSnapshot(args.getString(0)));
                return true;
            }
            case "changedViews": {
                // args[0] is the last-seen generation as a decimal string.
                long since = Long.parseLong(args.getString(0));
                callbackContext.success(nativeChangedViews(since, args.getString(1)));
                return true;
            }
            case "demoStatus": {
                callbackContext.success(nativeDemoStatus());
                return true;
            }
            case "licenceState": {
                callbackContext.success(nativeLicenceState());
                return true;
            }
            case "takeRestoreNotice": {
                // A restore is reported only by the first call after it; see takeRestoreNotice.
                callbackContext.success(takeRestoreNotice());
                return true;
            }
            case "setRemoteTransportListener": {
                remoteTransportCb = callbackContext;
                PluginResult res = new PluginResult(PluginResult.Status.NO_RESULT);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                return true;
            }
            case "setLicenceListener": {
                // No NO_RESULT is sent here, because the first result from fireLicenceChange
                // already carries keepCallback, which holds the callback open.
                licenceListenerCb = callbackContext;
                // The current state goes out right away.
                fireLicenceChange(nativeLicenceState());
                return true;
            }
            case "setLicenceOverride": {
                // The engine's resulting licence JSON goes both to the listener and back as this
                // call's answer.
                String st = nativeSetLicenceOverride(args.getString(0));
                fireLicenceChange(st);
                callbackContext.success(st);
                return true;
            }
            case "saveProject": {
                callbackContext.success(nativeSaveProject());
                return true;
            }
            case "content": {
                callbackContext.success(nativeContent(args.optString(0, ""), args.optString(1, "")));
                return true;
            }
            case "transposeRange": {
                callbackContext.success(nativeTransposeRange(args.getString(0), args.getString(1)));
                return true;
            }
            case "measureVoiceLevel": {
                String pad = args.getString(0);
                // Answers later from the thread pool; a throw there becomes an error answer
                // through onPool.
                onPool(callbackContext, () -> callbackContext.success(nativeMeasureVoiceLevel(pad)));
                return true;
            }
            case "persistSave": {
                int mode = args.getBoolean(0) ? 1 : 0;
                callbackContext.success(nativePersistSave(mode));
                return true;
            }
            case "consumeSaveFailure": {
                callbackContext.success(nativeConsumeSaveFailure());
                return true;
            }
            case "unsavedChanges": {
                callbackContext.success(nativeUnsavedChanges());
                return true;
            }
            case "projectSaveCommitted": {
                callbackContext.success(nativeProjectSaveCommitted());
                return true;
            }
            case "lastExitReason": {
                // With no record the page gets null; success(JSONObject) can't take null.
                JSONObject exit = lastExitReason();
                callbackContext.sendPluginResult(exit == null
                        ? new PluginResult(PluginResult.Status.OK, (String) null)
                        : new PluginResult(PluginResult.Status.OK, exit));
                return true;
            }
            case "crashReportJs": {
                // args: message, extra, stack.
                nativeCrashRecord("js", args.optString(0, ""), args.optString(1, ""),
                    "webview", args.optString(2, ""));
                callbackContext.success();
                return true;
            }
            case "pendingIncident": {
                JSONObject e = lastExitReason();
                // The last exit record, or an empty string when there is none, goes to the engine,
                // and the engine's answer is passed back as is.
                callbackContext.success(nativePendingIncident(
                        e != null ? e.toString() : ""));
                return true;
            }
            case "incidentDismiss": {
                JSONObject e = lastExitReason();
                // A missing id defaults to 0.
                nativeIncidentDismiss(args.optLong(0, 0),
                        e != null ? e.toString() : "");
                callbackContext.success();
                return true;
            }
            case "deviceInfo": {
                callbackContext.success(deviceInfo());
                return true;
            }
            case "buildReport": {
                // A missing facts argument is sent as the string of an empty JSON object.
                callbackContext.success(nativeBuildReport(args.optString(0, "{}")));
                return true;
            }
            case "shareReport": {
                // args: mode, text, includeProject. 1 when a chooser was started.
                boolean ok = shareReport(args.optString(0, "share"),
                    args.optString(1, ""), args.optBoolean(2, false));
                callbackContext.success(ok ? 1 : 0);
                return true;
            }
            case "recoveryPins": {
                // The engine's JSON text is parsed into a JSONArray before answering; malformed
                // text throws JSONException out of dispatch.
                callbackContext.success(new JSONArray(nativeRecoveryPins()));
                return true;
            }
            case "recoveryPinImport": {
                String name = args.getString(0);
                // Runs on the loads lane, so it is ordered with the other project loads.
                onLoads(callbackContext, () -> {
                    callbackContext.success(nativeRecoveryPinImport(name));
                    fireStoreChange();
                });
                return true;
            }
            case "recoveryDismiss": {
                callbackContext.success(nativeRecoveryDismiss());
                return true;
            }
            case "persistVerify": {
                callbackContext.success(nativePersistVerify());
                return true;
            }
            case "persistLoad": {
                // Runs on the loads lane and waits for it.
                callbackContext.success(onLoadsAndWait(AudioEnginePlugin::nativePersistLoad));
                // Sent only after the lane has finished, since onLoadsAndWait has already
                // returned.
                fireStoreChange();
                return true;
            }
            case "fileSave": {
                // The descriptor is closed here if it never reaches the native call.
                int sfd = args.getInt(2);
                // Ownership of the descriptor: while handed is false, a JSONException from reading
                // the other arguments makes the finally block close it. Once the work is queued,
                // the work owns it. handed is set just before queuing.
                boolean handed = false;
                try {
                    String kind = args.getString(0);
                    String target = args.optString(1, "");
                    handed = true;
                    onPool(callbackContext, () -> callbackContext.success(nativeFileSave(kind, target, sfd)));
                } finally {
                    if (!handed) closeUnhanded(sfd);
                }
                return true;
            }
            case "fileExportSize": {
                String kind = args.getString(0);
                String target = args.optString(1, "");
                onPool(callbackContext, () -> callbackContext.success(nativeFileExportSize(kind, target)));
                return true;
            }
            case "fileImport": {
                int ifd = args.getInt(2);
                boolean handed = false;
                try {
                    String kind = args.getString(0);
                    String pattern = args.optString(1, "");
                    // A descriptor of -1 means the content comes inline as base64 in argument 3;
                    // otherwise an empty array is passed and the engine reads the descriptor.
                    byte[] in = loadBytes(args, ifd, 3);
                    boolean withKit = args.getBoolean(4);
                    handed = true;
                    onLoads(callbackContext, () -> {
                        callbackContext.success(nativeFileImport(kind, pattern, ifd, in, withKit));
                        fireStoreChange();
                    });
                } finally {
                    if (!handed) closeUnhanded(ifd);
                }
                return true;
            }
            case "fileOpen": {
                int ofd = args.getInt(0);
                boolean handed = false;
                try {
                    String name = args.optString(1, "");
                    handed = true;
                    onLoads(callbackContext, () -> {
                        callbackContext.success(nativeFileOpen(ofd, name));
                        fireStoreChange();
                    });
                } finally {
                    if (!handed) closeUnhanded(ofd);
                }
                return true;
            }
            case "fileOpenHeld": {
                boolean land = args.getBoolean(0);
                onLoads(callbackContext, () -> {
                    callbackContext.success(nativeFileOpenHeld(land));
                    fireStoreChange();
                });
                return true;
            }
            case "importSample": {
                int sfd = args.getInt(0);
                boolean handed = false;
                try {
                    String origin = args.getString(1);
                    String track = args.getString(2);
                    int osc = args.getInt(3);
                    handed = true;
                    // Runs on the thread pool rather than the loads lane, but still nudges the
                    // store listener after answering.
                    onPool(callbackContext, () -> {
                        String imported = nativeImportSample(sfd, origin, track, osc);
                        callbackContext.success(imported);
                        fireStoreChange();
                    });
                } finally {
                    if (!handed) closeUnhanded(sfd);
                }
                return true;
            }
            case "samplesStatus": {
                onPool(callbackContext, () -> callbackContext.success(nativeSamplesStatus()));
                return true;
            }
            case "sampleStoreStats": {
                onPool(callbackContext, () -> callbackContext.success(nativeSampleStoreStats()));
                return true;
            }
            case "samplePeaks": {
                // Packed little-endian floats, base64-encoded.
                callbackContext.success(floatsB64(nativeSamplePeaks(
                        args.getString(0), args.getInt(1), args.getDouble(2),
                        args.getDouble(3), args.getInt(4))));
                return true;
            }
            case "adsrShape": {
                // The five envelope times go to the engine, and the resulting shape comes back
                // base64-packed like sample peaks.
                callbackContext.success(floatsB64(nativeAdsrShape(
                        args.getDouble(0), args.getDouble(1), args.getDouble(2),
                        args.getDouble(3), args.getDouble(4))));
                return true;
            }
            case "sampleZeroCrossing": {
                // The long position is answered as a decimal string.
                callbackContext.success(String.valueOf(nativeSampleZeroCrossing(
                        args.getString(0), args.getInt(1),
                        args.getDouble(2), args.getDouble(3))));
                return true;
            }
            case "sampleOnsets": {
                callbackContext.success(nativeSampleOnsets(
                        args.getString(0), args.getInt(1)));
                return true;
            }
            case "sampleAuditionStart": {
                // The boolean is answered as 1 or 0.
                callbackContext.success(nativeSampleAuditionStart(
                        args.getString(0), args.getInt(1)) ? 1 : 0);
                return true;
            }
            case "sampleAuditionStartAt": {
                callbackContext.success(nativeSampleAuditionStartAt(
                        args.getString(0), args.getInt(1),
                        args.getDouble(2)) ? 1 : 0);
                return true;
            }
            case "sampleAuditionStop": {
                nativeSampleAuditionStop();
                callbackContext.success();
                return true;
            }
            case "samplePreviewStart": {
                int pfd = args.getInt(0);
                boolean handed = false;
                try {
                    String origin = args.getString(1);
                    String track = args.getString(2);
                    int osc = args.getInt(3);
                    // The token is taken on the calling thread, then the load runs on the pool
                    // with it. handed is set after the token, so a throw from the begin call still
                    // closes the descriptor.
                    long token = nativeSamplePreviewBegin();
                    handed = true;
                    onPool(callbackContext, () -> callbackContext.success(nativeSamplePreviewLoad(
                            token, pfd, origin, track, osc)));
                } finally {
                    if (!handed) closeUnhanded(pfd);
                }
                return true;
            }
            case "samplePreviewStop": {
                nativeSamplePreviewStop();
                callbackContext.success();
                return true;
            }
            case "samplePreviewState": {
                callbackContext.success(nativeSamplePreviewState());
                return true;
            }
            case "previewVoice": {
                int pfd = args.getInt(1);
                boolean handed = false;
                try {
                    String pad = args.getString(0);
                    // Argument 2 holds inline base64 only when the descriptor is -1.
                    byte[] in = loadBytes(args, pfd, 2);
                    handed = true;
                    onLoads(callbackContext, () -> {
                        callbackContext.success(nativePreviewVoice(pad, pfd, in));
                        fireStoreChange();
                    });
                } finally {
                    if (!handed) closeUnhanded(pfd);
                }
                return true;
            }
            case "previewVoiceIntoNewTrack": {
                int pfd = args.getInt(2);
                boolean handed = false;
                try {
                    String kit = args.getString(0);
                    String name = args.getString(1);
                    byte[] in = loadBytes(args, pfd, 3);
                    handed = true;
                    onLoads(callbackContext, () -> {
                        callbackContext.success(nativePreviewVoiceIntoNewTrack(
                            kit, name, pfd, in));
                        fireStoreChange();
                    });
                } finally {
                    if (!handed) closeUnhanded(pfd);
                }
                return true;
            }
            case "previewProgramIntoStep": {
                int pfd = args.getInt(3);
                boolean handed = false;
                try {
                    String slot = args.getString(0);
                    String pad = args.getString(1);
                    int step = args.getInt(2);
                    byte[] in = loadBytes(args, pfd, 4);
                    handed = true;
                    onLoads(callbackContext, () -> {
                        callbackContext.success(nativePreviewProgramIntoStep(
                            slot, pad, step, pfd, in));
                        fireStoreChange();
                    });
                } finally {
                    if (!handed) closeUnhanded(pfd);
                }
                return true;
            }
            case "endPreview": {
                boolean commit = args.getBoolean(0);
                // Queued on the loads lane, so it comes after any preview load still running
                // there.
                onLoads(callbackContext, () -> {
                    nativeEndPreview(commit);
                    callbackContext.success();
                    fireStoreChange();
                });
                return true;
            }
            case "randomize": {
                String request = args.getString(0);
                onLoads(callbackContext, () -> {
                    callbackContext.success(nativeRandomize(request));
                    fireStoreChange();
                });
                return true;
            }
            case "auditionVoice": {
                String pad = args.getString(0);
                int note = args.getInt(1);
                nativeAuditionVoice(pad, note);
                callbackContext.success();
                return true;
            }
            case "transportPlay": {
                // atMidiTimeStamp arrives as a JS number and is truncated to long.
                long atMidiTimeStamp = (long) args.getDouble(0);
                boolean looping = args.getBoolean(1);
                nativeTransportPlay(atMidiTimeStamp, looping);
                callbackContext.success();
                return true;
            }
            case "transportStop": {
                nativeTransportStop();
                callbackContext.success();
                return true;
            }
            case "transportStopToTop": {
                nativeTransportStopToTop();
                callbackContext.success();
                return true;
            }
            case "transportQueuePattern": {
                String pad = args.optString(0, "");
                int length = args.getInt(1);
                nativeTransportQueuePattern(pad, length);
                callbackContext.success();
                return true;
            }
            case "transportSetSongPointer": {
                nativeTransportSetSongPointer(args.optString(0, ""));
                callbackContext.success();
                return true;
            }
            case "transportLeaveSongMode": {
                nativeTransportLeaveSongMode();
                callbackContext.success();
                return true;
            }
            case "transportFence": {
                callbackContext.success(nativeTransportFence());
                return true;
            }
            case "transportPlayhead": {
                int[] flat = nativeTransportPlayhead();
                JSONArray out = new JSONArray();
                for (int v : flat) out.put(v);
                callbackContext.success(out);
                return true;
            }
            case "padPeak": {
                float peak = nativePadPeak(args.getString(0));
                // Sent through a float PluginResult, since CallbackContext.success has no float
                // overload.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, peak));
                return true;
            }
            case "masterPeak": {
                float peak = nativeMasterPeak();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, peak));
                return true;
            }
            case "handoverToKit": {
                String loadedKit = args.getString(0);
                nativeHandoverToKit(loadedKit);
                callbackContext.success();
                return true;
            }
            case "offlineInit": {
                float sampleRate = (float) args.getDouble(0);
                nativeOfflineInit(sampleRate);
                callbackContext.success();
                return true;
            }
            case "offlineDestroy": {
                nativeOfflineDestroy();
                callbackContext.success();
                return true;
            }
            case "offlineLoadProjectFromStore": {
                nativeOfflineLoadProjectFromStore();
                callbackContext.success();
                return true;
            }
            case "offlineStartSong": {
                nativeOfflineStartSong();
                callbackContext.success();
                return true;
            }
            case "offlineStartPattern": {
                String pad = args.getString(0);
                String jobId = args.getString(1);
                nativeOfflineStartPattern(pad, jobId);
                callbackContext.success();
                return true;
            }
            case "offlineStartSongStem": {
                String stemAction = args.getString(0);
                int stem = args.getInt(1);
                nativeOfflineStartSongStem(stemAction, stem);
                callbackContext.success();
                return true;
            }
            case "stemPlan": {
                callbackContext.success(nativeStemPlan(args.getInt(0)));
                return true;
            }
            case "stemsRelease": {
                nativeStemsRelease();
                callbackContext.success();
                return true;
            }
            case "offlineSetMasterBypass": {
                boolean bypass = args.getBoolean(0);
                nativeOfflineSetMasterBypass(bypass);
                callbackContext.success();
                return true;
            }
            case "offlineMeasureProgress": {
                // Answered as a decimal string, so the long keeps full precision.
                callbackContext.success(String.valueOf(nativeOfflineMeasureProgress()));
                return true;
            }
            case "offlineMeasureTailFrames": {
                long knownBody = (long) args.getDouble(0);
                long scanCap = (long) args.getDouble(1);
                onPool(callbackContext, () -> {
                    callbackContext.success(String.valueOf(
                        nativeOfflineMeasureTailFrames(knownBody, scanCap)));
                });
                return true;
            }
            case "offlineSetPadParam": {
                int isLaunchpad = args.getInt(0);
                String pad = args.getString(1);
                int paramId = args.getInt(2);
                double value = args.getDouble(3);
                nativeOfflineSetPadParam(isLaunchpad, pad, paramId, (float) value);
                callbackContext.success();
                return true;
            }
            case "offlineSyncFreqBase": {
                nativeOfflineSyncFreqBase(args.getInt(0), args.getString(1));
                callbackContext.success();
                return true;
            }
            case "offlineTrigger": {
                int isLaunchpad = args.getInt(0);
                String pad = args.getString(1);
                int noteNumber = args.getInt(2);
                // The note-on and note-off positions are truncated from JS numbers to long.
                long noteOnSample = (long) args.getDouble(3);
                long noteOffSample = (long) args.getDouble(4);
                double velocity = args.getDouble(5);
                nativeOfflineTrigger(isLaunchpad, pad, noteNumber, noteOnSample, noteOffSample, (float) velocity);
                callbackContext.success();
                return true;
            }
            case "offlineNoteOff": {
                int isLaunchpad = args.getInt(0);
                String pad = args.getString(1);
                int noteNumber = args.getInt(2);
                long noteOffSample = (long) args.getDouble(3);
                nativeOfflineNoteOff(isLaunchpad, pad, noteNumber, noteOffSample);
                callbackContext.success();
                return true;
            }
            case "offlineRenderToWav": {
                // Result string "path|returnCode".
                String opath = cordova.getActivity().getFilesDir().getAbsolutePath() + "/offline_capture.wav";
                // The first argument goes to the native diskFull parameter.
                int rc = nativeOfflineRenderToWav(args.getInt(0), opath);
                callbackContext.success(opath + "|" + rc);
                return true;
            }
            case "offlineSongLengthFrames": {
                callbackContext.success(String.valueOf(nativeOfflineSongLengthFrames()));
                return true;
            }
            case "previewRender":
            case "previewOscs": {
                // args: [sampleRate, pad, note, velocity]; frames come back base64.
                float psr = (float) args.getDouble(0);
                String ppad = args.getString(1);
                int pnote = args.getInt(2);
                float pvel = (float) args.getDouble(3);
                // Both actions share the argument parsing; only the native render call differs,
                // and both run on the pool.
                if ("previewRender".equals(action)) {
                    onPool(callbackContext, () ->
                            callbackContext.success(floatsB64(nativePreviewRender(psr, ppad, pnote, pvel))));
                } else {
                    onPool(callbackContext, () ->
                            callbackContext.success(floatsB64(nativePreviewOscs(psr, ppad, pnote, pvel))));
                }
                return true;
            }
            case "offlineInitFd": {
                // args: [fd, total, sampleRate, bitDepth].
                int fd = args.getInt(0);
                long total = args.getLong(1);
                double sr = args.getDouble(2);
                int bd = args.getInt(3);
                // Runs on the calling thread and answers with the engine's code. The later span,
                // frame-count and close actions take no descriptor.
                int code = nativeOfflineInitFd(fd, total, (float) sr, bd);
                callbackContext.success(code);
                return true;
            }
            case "offlineRenderSpanToFd": {
                // The frame budget is truncated to long, and each span call answers from the pool
                // with the engine's code.
                long frameBudget = (long) args.getDouble(0);
                onPool(callbackContext, () -> {
                    int renderCode = nativeOfflineRenderSpanToFd(frameBudget);
                    callbackContext.success(renderCode);
                });
                return true;
            }
            case "exportMidiToFd": {
                int mfd = args.getInt(0);
                onPool(callbackContext, () -> {
                    int exportCode = nativeExportMidiToFd(mfd);
                    callbackContext.success(exportCode);
                });
                return true;
            }
            case "offlineRenderedFrames": {
                // The frame count is narrowed to int.
                callbackContext.success((int) nativeOfflineRenderedFrames());
                return true;
            }
            case "offlineCloseFd": {
                int code = nativeOfflineCloseFd();
                callbackContext.success(code);
                return true;
            }
            case "offlineCancelRender": {
                nativeOfflineCancelRender();
                callbackContext.success();
                return true;
            }
            case "setAudioOutputKey": {
                nativeSetAudioOutputKey(args.getString(0));
                callbackContext.success();
                return true;
            }
            case "audioOutputs": {
                callbackContext.success(nativeAudioOutputs());
                return true;
            }
            case "reopenStream": {
                onPool(callbackContext, () -> callbackContext.success(nativeReopenStream()));
                return true;
            }
            default:
                // Unknown actions return false, which Cordova reports to the page as an invalid
                // action.
                return false;
        }
        } catch (Throwable t) {
            // Checked exceptions, JSONException included, leave unchanged; rethrowUnchecked never
            // returns, so nothing is wrapped here.
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the inferred type T is erased at run time, so any Throwable, checked or not,
        // is thrown as it is. The declared RuntimeException return type lets callers write throw
        // rethrowUnchecked(t), so the compiler sees the path end.
        throw (T) thrown;
    }

    // Packs floats little-endian and base64-encodes them without line wraps.
    private static String floatsB64(float[] fs) {
        // Four bytes per float. Example: two floats make 8 bytes, which base64 turns into 12
        // characters ending in one padding character; an empty array gives an empty string.
        ByteBuffer bb = ByteBuffer.allocate(fs.length * 4);
        // The byte order is set explicitly because ByteBuffer defaults to big-endian.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (float f : fs) bb.putFloat(f);
        return Base64.encodeToString(bb.array(), Base64.NO_WRAP);
    }

    // Closes a descriptor that never reached native code.
    private static void closeUnhanded(int fd) {
        // Negative values, including the -1 that means no descriptor, are skipped.
        if (fd < 0) return;
        try {
            // adoptFd takes ownership of the raw descriptor, so close() closes it; a failure is
            // only logged.
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (IOException e) {
            Log.w("AudioEnginePlugin", "a descriptor no native took did not close: " + e);
        }
    }

    // Inline base64 bytes are read only when no descriptor was passed (fd == -1).
    private static byte[] loadBytes(JSONArray args, int fd, int i) throws JSONException {
        // Example: fd -1 with a 4-character base64 string at index i gives 3 bytes; fd 12 gives an
        // empty array, and index i is not read.
        return fd == -1 ? Base64.decode(args.getString(i), Base64.DEFAULT) : new byte[0];
    }

    // Single-thread lane for loads and other store mutations, so they run in order.
    private static final ExecutorService LOADS =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "silicium-loads"));

    /** Runs load on the loads lane and waits for its result; its unchecked
     *  throws are rethrown as they are. */
    private static String onLoadsAndWait(Callable<String> load) {
        // Submitted to the same single thread as onLoads work, so this load runs after everything
        // queued before it while the caller blocks.
        Future<String> f = LOADS.submit(load);
        try {
            return f.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped from ExecutionException: unchecked throwables are rethrown
            // unchanged, and a checked one from the Callable is wrapped in IllegalStateException.
            Throwable c = e.getCause();
            if (c instanceof RuntimeException) {
                throw (RuntimeException) c;
            }
            if (c instanceof Error) {
                throw (Error) c;
            }
            throw new IllegalStateException(c);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted waiting for the loads' lane", e);
        }
    }

    // Work on Cordova's thread pool; a throw answers the callback with an error.
    private void onPool(CallbackContext cb, Runnable work) {
        // Pool tasks run concurrently with each other and with work on the loads lane, in no
        // guaranteed order.
        cordova.getThreadPool().execute(() -> {
            try {
                work.run();
            } catch (RuntimeException | Error e) {
                Log.e("AudioEnginePlugin", "a pool call threw", e);
                // An Error is reported by its toString and a RuntimeException by its message,
                // which can be null.
                cb.error(e instanceof Error ? "" + e : e.getMessage());
            }
        });
    }

    // Work on the loads lane; a throw answers the callback with an error.
    private static void onLoads(CallbackContext cb, Runnable load) {
        // Static, since it uses only the lane and the callback. When load throws, the steps after
        // the throw inside it, such as fireStoreChange, are skipped.
        LOADS.execute(() -> {
            try {
                load.run();
            } catch (RuntimeException | Error e) {
                Log.e("AudioEnginePlugin", "a load threw", e);
                cb.error(e instanceof Error ? "" + e : e.getMessage());
            }
        });
    }
}

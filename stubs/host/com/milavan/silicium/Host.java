// Stand-in for the web page and for Android's side of the app: boots MainActivity under
// Robolectric, sends the page's calls through Cordova's own bridge as cordova.js does, hands on
// every message Cordova queues for the page, and does what the host does on `!` commands.
package com.milavan.silicium;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import com.google.android.gms.auth.blockstore.BlockstoreClient;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

public final class Host {

    /** One page: an activity, its WebView's bridge and the page's callback counter. */
    static final class Page {
        final ActivityController<MainActivity> activity;
        final ExposedJsApi api;
        final int secret;
        /**
         * Starts at 0 for each page, whereas cordova.js starts its callback counter at a random
         * number. Ids here are predictable: a page's first call to AudioEnginePlugin gets
         * AudioEnginePlugin0, and the next call to any service gets 1.
         */
        int nextCallback;

        Page(ActivityController<MainActivity> activity) throws ReflectiveOperationException {
            this.activity = activity;
            CordovaWebView view = field(activity.get(), "appView");
            SystemWebViewEngine engine = (SystemWebViewEngine) view.getEngine();
            api = (ExposedJsApi) shadowOf((android.webkit.WebView) engine.getView())
                    .getJavascriptInterface("_cordovaNative");
            CordovaBridge bridge = field(engine, "bridge");
            // As cordova.js starts: the bridge secret, with the polling mode (0) for replies.
            secret = Integer.parseInt(bridge.promptOnJsPrompt(view.getUrl(), "", "gap_init:0"));
        }
    }

    /** The application of the process's first start, where process-wide callbacks live. */
    private static Application process;

    final List<Page> pages = new ArrayList<>();
    Page page;
    private final Consumer<String> out;
    private final List<String> started = new ArrayList<>();
    /** The process's MIDI service, registered before the app first asks for it. */
    static final MidiService midi = new MidiService();
    ServiceController<BackgroundAudioService> service;
    private int startId;
    private final Set<String> answered = new HashSet<>();
    private final Map<String, String> given = new TreeMap<>(Comparator.reverseOrder());
    private long lastTick = System.nanoTime();

    public Host(Consumer<String> out) {
        this.out = out;
    }

    /** Starts a page: MainActivity created, started and resumed, as Android launches it. */
    public Page open() throws ReflectiveOperationException {
        if (process == null) {
            process = RuntimeEnvironment.getApplication();
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, midi);
        }
        if (pages.isEmpty()) {
            // The documents provider behind the system's folder picker.
            ProviderInfo info = new ProviderInfo();
            info.authority = FolderDocumentsProvider.AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
            // The device's loudspeaker, as the system lists it.
            AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
            shadowOf(am).setOutputDevices(List.of(
                    AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
            // The device has Bluetooth LE; `!bt` switches only its radio.
            shadowOf(process.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        }
        if (page != null) page.activity.pause().stop();
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup());
        pages.add(page);
        tick();
        return page;
    }

    /** One line from the page, `Service action [args]`, or a host command starting with `!`. */
    public void line(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("!")) {
            command(line.substring(1).trim().split("\\s+"));
            return;
        }
        String[] p = line.split("\\s+", 3);
        String args = p.length > 2 ? p[2] : "[]";
        // As a page passes on what it was given: $last is the last reply, $key a field of one.
        for (Map.Entry<String, String> v : given.entrySet()) args = args.replace("$" + v.getKey(), v.getValue());
        // As a page awaits each call's promise: the next line goes once this one is answered
        // (listeners answer only later, so the wait is short).
        String id = exec(p[0], p[1], args);
        // A page awaiting a promise waits indefinitely. Here the next line goes after at most 300
        // ms of wall time even with no reply, and a late reply still prints when tick polls.
        long end = System.currentTimeMillis() + 300;
        while (!answered.contains(id) && System.currentTimeMillis() < end) {
            Thread.sleep(2);
            tick();
        }
    }

    /** Sends one call as cordova.js does; answers the callback id. */
    public String exec(String service, String action, String args) throws Exception {
        String id = service + page.nextCallback++;
        show(page.api.exec(page.secret, service, action, id, args));
        return id;
    }

    /** Keeps Robolectric's clock with the wall clock, runs what is due, and hands on replies. */
    public void tick() throws IllegalAccessException {
        long now = System.nanoTime();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofNanos(now - lastTick));
        lastTick = now;
        services();
        for (Page p : pages) show(p.api.retrieveJsMessages(p.secret, false));
    }

    /** Android's part for the app's service: created, started and destroyed as asked. */
    private void services() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(describe(i));
            // Only BackgroundAudioService is created and started; any other started service is
            // only recorded in started and never runs, unlike on Android.
            if (!BackgroundAudioService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(BackgroundAudioService.class, i).create();
            // Start flags are always 0, never the redelivery or retry flags Android may pass on a
            // restart.
            service.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service != null && BackgroundAudioService.class.getName().equals(i.getComponent().getClassName())) stopService();
        }
        if (service != null) {
            ShadowService s = shadowOf(service.get());
            // A stopSelf(id) for an older start leaves the service running, as on Android.
            if (s.isStoppedBySelf() && (s.getStopSelfId() == 0 || s.getStopSelfId() >= startId)) stopService();
        }
    }

    private void stopService() {
        service.destroy();
        service = null;
    }

    /** Runs the host for about ms milliseconds of wall time. */
    public void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            tick();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    private void command(String[] c) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (c[0]) {
            case "pause": page.activity.pause(); break;
            case "resume": page.activity.resume(); break;
            case "stop": page.activity.stop(); break;
            case "start": page.activity.restart(); break;
            case "destroy": page.activity.destroy(); break;
            case "reload": open(); break;
            case "page": page = pages.get(Integer.parseInt(c[1]) - 1); break;
            case "wait": run(Long.parseLong(c[1])); break;
            case "state": state(app); break;
            case "crash": crash(String.join(" ", c).substring(5).trim()); break;
            // The exit record's status is always 0; only its reason comes from the command.
            case "exit":
                // The system's record of an earlier end of this app's process.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                        app.getPackageName(), 4242, Integer.parseInt(c[1]), 0);
                break;
            case "pick": picked(Activity.RESULT_OK, new File(c[1]).getAbsolutePath()); break;
            case "cancel": picked(Activity.RESULT_CANCELED, null); break;
            case "tap": tap(c[1]); break;
            case "key": key(Integer.parseInt(c[1]), c.length > 2 ? c[2] : ""); break;
            case "task-removed": if (service != null) service.get().onTaskRemoved(new Intent()); break;
            case "midi-add":
                out.accept("  added MIDI device " + midi.add(c[1], Integer.parseInt(c[2]), Integer.parseInt(c[3]), MidiDeviceInfo.TYPE_VIRTUAL));
                break;
            case "midi-remove": if (!midi.remove(Integer.parseInt(c[1]))) out.accept("no MIDI device " + c[1]); break;
            case "bt": bluetooth(c[1].equals("on")); break;
            case "ble-found": found(c[1].equals("\"\"") ? "" : c[1], c[2]); break;
            case "grant": permissions(true, false); break;
            case "deny": permissions(false, true); break;
            case "deny-silent": permissions(false, false); break;
            case "trim": process.onTrimMemory(Integer.parseInt(c[1])); break;
            case "restored":
                // Android restored the app from a backup made at that time.
                Files.write(new File(app.getNoBackupFilesDir(), "restored_from_backup").toPath(), new byte[0]);
                // Only the two marker files are written; no backup agent runs, as it would in a
                // real restore on Android.
                Files.write(new File(app.getFilesDir(), "backup_made_at").toPath(), (c[1] + "\n").getBytes());
                break;
            default: out.accept("unknown host command: " + String.join(" ", c));
        }
        tick();
    }

    /** Block Store's key for the trial stamp, as an earlier install of the app left it. */
    static final String TRIAL_KEY = "com.milavan.silicium.trialStart";

    static void witness(String stamp) {
        BlockstoreClient.STORED.put(TRIAL_KEY, stamp.getBytes(StandardCharsets.UTF_8));
    }

    /** The system's folder picker answers: the folder chosen, or none. */
    private void picked(int result, String dir) {
        ShadowActivity a = shadowOf(page.activity.get());
        ShadowActivity.IntentForResult asked = a.getNextStartedActivityForResult();
        if (asked == null) {
            out.accept("no picker is open");
            return;
        }
        Intent answer = dir == null ? null : new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                FolderDocumentsProvider.AUTHORITY, dir)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The answer goes to whichever activity-for-result request is next, whether or not it was
        // a folder pick; the system picker answers only its own request.
        a.receiveResult(asked.intent, result, answer);
    }

    /** The user turns Bluetooth on or off. */
    private void bluetooth(boolean on) {
        BluetoothAdapter adapter = process.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(on);
        // The broadcast carries no EXTRA_STATE or EXTRA_PREVIOUS_STATE, and the radio jumps
        // straight to on or off. Android sends both extras and passes through the turning-on or
        // turning-off state.
        process.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The app hears it on the main thread and re-reads the radio on a worker: both run before the next line.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
    }

    /** A device advertising the MIDI service reaches the running scans. */
    private void found(String name, String address) {
        BluetoothAdapter adapter = process.getSystemService(BluetoothManager.class).getAdapter();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        UUID uuid = BleMidi.MIDI_SERVICE.getUuid();
        ad.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        ad.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -50,
                SystemClock.elapsedRealtimeNanos());
        // Every registered scan callback gets the result, whatever its filters and settings,
        // always as CALLBACK_TYPE_ALL_MATCHES with a signal strength fixed at -50. Android
        // delivers only to scans whose filters match, with the callback type each asked for.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
    }

    /** The user answers the last permission request; a denial shows Android's rationale or not. */
    private void permissions(boolean grant, boolean rationale) throws ReflectiveOperationException {
        Activity a = page.activity.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked == null) {
            out.accept("no permission was asked for");
            return;
        }
        int[] results = new int[asked.requestedPermissions.length];
        // One answer covers every permission in the request, and all of them get the same
        // rationale flag; on Android the user answers each permission on its own.
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            shadowOf(process.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[i], rationale);
        }
        if (grant) shadowOf(process).grantPermissions(asked.requestedPermissions);
        else shadowOf(process).denyPermissions(asked.requestedPermissions);
        // As Android delivers the answer: the request is no longer in flight, then the result.
        Field inFlight = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        inFlight.setAccessible(true);
        inFlight.setBoolean(a, false);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** The user taps the notification button with that title. */
    private void tap(String title) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) {
                if (a.title.toString().equals(title)) {
                    a.actionIntent.send();
                    return;
                }
            }
        }
        out.accept("no notification button " + title);
    }

    /** A media key (down, or "up" or "repeat") reaches the running service's session. */
    private void key(int code, String how) throws ReflectiveOperationException {
        if (service == null) {
            out.accept("no media session");
            return;
        }
        Object handler = field(field(service.get(), "session"), "mCallback");
        MediaSession.Callback cb = field(handler, "mCallback");
        // Down and event times are 0, and "repeat" is a down event with repeat count 1; Android
        // stamps key events with the uptime clock.
        KeyEvent ev = new KeyEvent(0, 0, how.equals("up") ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, code,
                how.equals("repeat") ? 1 : 0);
        // The intent is handed straight to the session's callback, skipping Android's routing of
        // media keys to whichever session is active.
        cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, ev));
    }

    /** An uncaught exception on a new thread. */
    private static void crash(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message.isEmpty() ? "crash" : message);
        }, "crashing-thread");
        t.start();
        t.join();
    }

    private void state(Application app) throws ReflectiveOperationException {
        Activity a = page.activity.get();
        out.accept("  orientation: " + orientation(a.getRequestedOrientation()));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(describe(i));
        for (Page p : pages) {
            for (Intent i; (i = shadowOf(p.activity.get()).getNextStartedActivity()) != null; ) started.add(describe(i));
        }
        out.accept("  started: " + started);
        if (service != null) {
            ShadowService s = shadowOf(service.get());
            boolean fg = s.getLastForegroundNotification() != null && !s.isForegroundStopped();
            out.accept("  running: BackgroundAudioService" + (fg ? " in the foreground, type "
                    + (service.get().getForegroundServiceType() == ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK ? "mediaPlayback" : service.get().getForegroundServiceType()) : ""));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            List<String> actions = new ArrayList<>();
            if (n.actions != null) {
                for (Notification.Action x : n.actions) {
                    actions.add(x.title + (x.getIcon().getResId() == R.drawable.silicium_ic_play_dim
                            || x.getIcon().getResId() == R.drawable.silicium_ic_stop_dim ? " (dimmed)" : ""));
                }
            }
            out.accept("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " ongoing="
                    + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) + " actions=" + actions);
        }
        out.accept("  MIDI devices: " + midi.describe());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked != null) out.accept("  permissions asked for: " + Arrays.toString(asked.requestedPermissions));
        byte[] stamp = BlockstoreClient.STORED.get(TRIAL_KEY);
        out.accept("  block store trial stamp: " + (stamp == null ? "none" : new String(stamp, StandardCharsets.UTF_8)));
        out.accept("  audio focus held: " + staticField(AudioEnginePlugin.class, "focusHeld"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        out.accept("  wake lock held: " + (lock != null && lock.isHeld()));
    }

    private static String describe(Intent i) {
        ComponentName c = i.getComponent();
        Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return (c != null ? c.getShortClassName() : i.getAction())
                + (inner != null ? " of " + describe(inner) : "")
                + (i.getData() != null ? " " + i.getData() : "")
                + (i.hasExtra(Intent.EXTRA_STREAM) ? " " + i.getParcelableArrayListExtra(Intent.EXTRA_STREAM) : "");
    }

    private static String orientation(int o) {
        switch (o) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: return "landscape";
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: return "portrait";
            case ActivityInfo.SCREEN_ORIENTATION_FULL_USER: return "auto";
            default: return "unspecified (" + o + ")";
        }
    }

    /** Prints Cordova's packed messages: callback id, status, keepCallback, payload. */
    private void show(String packed) {
        for (int i = 0; packed != null && i < packed.length(); ) {
            int space = packed.indexOf(' ', i);
            int len = Integer.parseInt(packed.substring(i, space));
            String m = packed.substring(space + 1, space + 1 + len);
            i = space + 1 + len;
            if (m.charAt(0) == 'J') {
                out.accept("js: " + m.substring(1));
                continue;
            }
            int a = m.indexOf(' '), b = m.indexOf(' ', a + 1);
            String status = PluginResult.Status.values()[Integer.parseInt(m.substring(2, a))].name();
            String value = payload(m.substring(b + 1));
            out.accept(m.substring(a + 1, b) + " " + status + (m.charAt(1) == '1' ? " keep" : "") + " " + value);
            given.put("last", value);
            answered.add(m.substring(a + 1, b));
            try {
                JSONObject o = new JSONObject(value);
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    given.put(key, o.get(key).toString());
                }
            } catch (JSONException notAnObject) {
                // only an object's fields are kept by name
            }
        }
    }

    private static String payload(String p) {
        if (p.isEmpty()) return "";
        switch (p.charAt(0)) {
            case 's': return p.substring(1);
            case 'n': return p.substring(1);
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            case 'A': return "(bytes, base64) " + p.substring(1);
            default: return p;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object staticField(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}

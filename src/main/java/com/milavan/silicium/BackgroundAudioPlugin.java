/*
 * Keeps audio running after the app leaves the screen by starting a foreground media service from
 * onPause, but only when AudioEnginePlugin reports the transport as playing. JavaScript chooses
 * "keep" or "off" through setMode, and that mode goes to the service as an intent extra. In off
 * mode, onStop schedules a stop two seconds later, and onStart or onResume cancels it. stopHold
 * and the service share the static counters pendingStarts and stopWanted, so a stop asked for
 * before the service has handled its start is carried out by the service itself.
 */
package com.milavan.silicium;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BackgroundAudioPlugin extends CordovaPlugin {
    /**
     * Written by setMode on Cordova's plugin thread and read in lifecycle callbacks on the main
     * thread, hence volatile.
     */
    private volatile boolean keep = false;

    private static final long STOP_DELAY_MS = 2000;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the stop that onStop posted.
     */
    private final Runnable dropHold = this::stopHold;
    /**
     * True only when the last onPause found the transport playing and asked for the service.
     */
    private boolean holdStarted = false;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cb)
            throws JSONException {
        try {
            return dispatch(action, args, cb);
        } catch (Error e) {
            throw new RuntimeException(e);
        }
    }

    private boolean dispatch(String action, JSONArray args, final CallbackContext cb)
            throws JSONException {
        if ("setMode".equals(action)) {
            String mode = args.getString(0);
            // The match is exact and case-sensitive, so "Keep" throws here instead of returning
            // false.
            if (!"keep".equals(mode) && !"off".equals(mode))
                throw new IllegalArgumentException("\"" + mode + "\" is not keep or off");
            keep = "keep".equals(mode);
            cb.success();
            return true;
        }
        // Returning false makes Cordova report the action as unknown.
        return false;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Cancels a delayed stop left over from an earlier onStop, so it cannot stop the service
        // being started now.
        main.removeCallbacks(dropHold);
        engine().setBackgrounded(true);
        holdStarted = AudioEnginePlugin.isTransportPlaying();
        if (!holdStarted) return;
        Context ctx = appContext();
        // Clears a stale stop request, which would otherwise make the new service stop itself at
        // once.
        BackgroundAudioService.stopWanted = false;
        ctx.startForegroundService(new Intent(ctx, BackgroundAudioService.class)
                .putExtra(BackgroundAudioService.EXTRA_KEEP, keep));
        // The service decrements this in onStartCommand. If the app resumes before that, for
        // example at count 1, stopHold only sets stopWanted. The service then counts down to 0 and
        // stops itself.
        BackgroundAudioService.pendingStarts++;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only in off mode: after 2000 ms stopHold runs, unless onStart or onResume removes it
        // first.
        if (!keep && holdStarted) main.postDelayed(dropHold, STOP_DELAY_MS);
    }

    @Override
    public void onStart() {
        super.onStart();
        main.removeCallbacks(dropHold);
    }


    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        main.removeCallbacks(dropHold);
        // Runs even if no hold was started, because stopping a service that is not running does
        // nothing.
        stopHold();
        holdStarted = false;
        engine().setBackgrounded(false);
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(dropHold);
        // The stop that onStop scheduled in off mode is done now, so the service goes too.
        if (!keep && holdStarted) stopHold();
        super.onDestroy();
    }

    private void stopHold() {
        // A start is still on its way, so the stop is left to the service once it handles that
        // start.
        if (BackgroundAudioService.pendingStarts > 0) {
            BackgroundAudioService.stopWanted = true;
            return;
        }
        Context ctx = appContext();
        ctx.stopService(new Intent(ctx, BackgroundAudioService.class));
    }

    private Context appContext() {
        return cordova.getActivity().getApplicationContext();
    }

    private AudioEnginePlugin engine() {
        return (AudioEnginePlugin) webView.getPluginManager().getPlugin("AudioEnginePlugin");
    }
}

package com.milavan.silicium;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screen orientation plugin with a single action, {@code set}, taking
 * {@code 'landscape'}, {@code 'portrait'} or {@code 'auto'}.
 *
 * <p>{@code Activity.setRequestedOrientation} is called on the UI thread; the callback
 * succeeds as soon as that is queued.
 */
public class ScreenOrientationPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
        try {
            return dispatch(action, args, cb);
        } catch (Error e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any action other than set returns false, which Cordova reports as an invalid action.
     */
    private boolean dispatch(String action, JSONArray args, CallbackContext cb) throws JSONException {
        if (!"set".equals(action)) return false;
        // The mode is mapped before anything is queued. A missing argument or unknown mode throws
        // here, and the orientation stays as it was.
        final int orientation = orientationFor(args.getString(0));
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(() -> activity.setRequestedOrientation(orientation));
        // Success is sent before the UI thread applies the orientation.
        cb.success();
        return true;
    }

    private static int orientationFor(String mode) {
        switch (mode) {
            case "landscape":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; // either landscape, by the sensor
            case "portrait":
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;  // either portrait, by the sensor
            case "auto":
                return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;        // any, as the user allows
            default:
                throw new IllegalArgumentException(
                        "\"" + mode + "\" is not landscape, portrait or auto");
        }
    }

}

/*
 * Wraps DisplayManager for the default display. It copies platform display modes into Display.Mode
 * values, tracks mode changes through one DisplayListener for each UhdHelperListener, and requests
 * a mode through the window's preferredDisplayModeId. Below API 23, where platform display modes
 * don't exist, the mode getters return null and the register and set methods return early. Display
 * listeners run on a main-looper Handler, so onModeChanged is called on the main thread.
 */
package com.mb.android.media.Display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the default display's modes and asks the window for another one (API 23 and later).
 */
public class UhdHelper {

    private final Context context;
    private final DisplayManager displayManager;
    /**
     * Keyed by the caller's listener, so each listener is wrapped only once and its wrapper can be
     * found again for unregistering.
     */
    private final Map<UhdHelperListener, DisplayManager.DisplayListener> listeners = new HashMap<>();

    public UhdHelper(Context context) {
        this.context = context;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public static android.view.Display getCurrentDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(android.view.Display.DEFAULT_DISPLAY);
    }

    private static Display.Mode toMode(android.view.Display.Mode mode) {
        return new Display.Mode(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());
    }

    /**
     * The current mode, or null before API 23.
     */
    public Display.Mode getMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return toMode(getCurrentDisplay(context).getMode());
    }

    /**
     * The modes the display offers, or null before API 23.
     */
    public Display.Mode[] getSupportedModes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        android.view.Display.Mode[] modes = getCurrentDisplay(context).getSupportedModes();
        // Copied one for one, in the order the platform returns them.
        Display.Mode[] result = new Display.Mode[modes.length];
        for (int i = 0; i < modes.length; i++) {
            result[i] = toMode(modes[i]);
        }
        return result;
    }

    /**
     * The listener hears each change of the default display's mode.
     */
    public void registerModeChangeListener(final UhdHelperListener listener) {
        // A listener that is already in the map is skipped, so registering it twice doesn't double
        // its callbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || listeners.containsKey(listener)) {
            return;
        }
        DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            // Starts from the mode in effect at registration, so only a later change fires the
            // listener.
            private int lastModeId = getMode().getModeId();

            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Display.Mode mode = getMode();
                // onDisplayChanged also fires for other displays and for changes other than the
                // mode, and the mode-id comparison filters those out. Example: with lastModeId 1,
                // a new id of 1 gives no call, while a new id of 3 sets lastModeId to 3 and passes
                // the new mode on.
                if (displayId == android.view.Display.DEFAULT_DISPLAY && mode.getModeId() != lastModeId) {
                    lastModeId = mode.getModeId();
                    listener.onModeChanged(mode);
                }
            }
        };
        listeners.put(listener, displayListener);
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    public void unregisterDisplayModeChangeListener(UhdHelperListener listener) {
        // remove returns null for a listener never registered, and then nothing is unregistered.
        DisplayManager.DisplayListener displayListener = listeners.remove(listener);
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    /**
     * Asks the window for the mode. Without allowOverride, a request for the mode already shown
     * changes nothing.
     */
    public void setPreferredDisplayModeId(Window window, int modeId, boolean allowOverride) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Compares against the mode shown now; with allowOverride true, the attributes are set
        // anyway.
        if (!allowOverride && getMode().getModeId() == modeId) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.preferredDisplayModeId = modeId;
        // setAttributes applies the edited params to the window.
        window.setAttributes(params);
    }
}

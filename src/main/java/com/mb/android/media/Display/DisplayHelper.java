/*
 * Chooses and applies a display mode for video playback. loadDisplayModes fetches the supported
 * modes from UhdHelper and sorts them. findBestDisplayMode searches that sorted array for a
 * refresh rate matching the stream's frame rate within a width limit, and setBestRefreshRate asks
 * the helper to switch the window to the chosen mode id. The sorted array is shared state read by
 * the search and by buildCurrentDisplayOptions, which lists every mode in a menu and marks the
 * best and current ones; until loadDisplayModes runs, both see an empty array and find nothing.
 * Listener registration passes straight through to the helper.
 */
package com.mb.android.media.Display;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.mb.android.model.entities.MediaStream;
import com.mb.android.model.entities.MediaStreamType;
import com.mb.android.model.logging.ILogger;

import java.util.Arrays;
import java.util.Comparator;

public class DisplayHelper {

    private final Context context;

    private final ILogger logger;

    /**
     * Supplies the current mode, the supported modes and mode-change listeners, and applies a
     * preferred mode id to a window.
     */
    private final UhdHelper mHelper;

    /**
     * Starts as an empty array so the menu and search can run before loadDisplayModes;
     * loadDisplayModes may later set it to null.
     */
    private Display.Mode[] mDisplayModes = new Display.Mode[0];

    public DisplayHelper(Context applicationContext, ILogger logger){
        context = applicationContext;
        this.logger = logger;

        mHelper = new UhdHelper(applicationContext);
    }

    /**
     * Returns the first mode in mDisplayModes that passes the tests for the given SwitchMode, or
     * null. The array is sorted by height descending, then rate ascending, so the first hit is the
     * tallest allowed mode and, within that height, the lowest matching rate. Rates are compared
     * as thousandths rounded to int, so 23.976 fps becomes 23976, and its double 47952 matches a
     * 47.952 Hz mode; the integer passes then try 24 and 48.
     */
    private Display.Mode findBestDisplayMode(Float rate, Integer requestedResolution, SwitchMode switchMode) {

        if (mDisplayModes == null) {
            return null;
        }

        if (rate == null) {
            return null;
        }

        // A null, zero or sub-1920 width is raised to 1920 for Both and Rate, so a 1280-wide
        // stream may still pick a 1920-wide mode; Resolution has nothing to match on and gives up.
        if (requestedResolution == null || requestedResolution == 0 || requestedResolution < 1920) {
            if (switchMode == SwitchMode.Resolution) {
                return null;
            }
            // Fall back to 1920 so the rate can still be matched.
            requestedResolution = 1920;
        }

        Display.Mode currentMode;

        // Both ignores the current mode and caps each candidate's physical width at the requested
        // width. The four passes run from strictest to loosest and the first pass with any match
        // wins, so a double-rate mode is preferred over an exact one.
        if (switchMode == SwitchMode.Both) {

            int sourceRate = Math.round(rate * 1000);

            // first try to find a 2x match
            int doubleRate = sourceRate * 2;
            logger.Debug("*** source rate for double comparison: %d", doubleRate);
            for (Display.Mode mode : mDisplayModes) {
                int modeHz = Math.round(mode.getRefreshRate() * 1000);
                if (modeHz == doubleRate && mode.getPhysicalWidth() <= requestedResolution) {
                    return mode;
                }
            }

            // next try to find a rate match
            sourceRate = Math.round(rate * 1000);
            logger.Debug("*** source rate for comparison: %d", sourceRate);
            for (Display.Mode mode : mDisplayModes) {
                int modeHz = Math.round(mode.getRefreshRate() * 1000);
                if ((modeHz == sourceRate || Math.abs(sourceRate - modeHz) < .17) && mode.getPhysicalWidth() <= requestedResolution) {
                    return mode;
                }
            }

            // if a rate match could not be found, try to get an integer match
            sourceRate = Math.round(rate);
            logger.Debug("*** source rate for single comparison: %d", sourceRate);
            for (Display.Mode mode : mDisplayModes) {
                // The float rate is compared to a rounded int, so only modes whose rate is exactly
                // a whole number pass, such as 24.0 for a 23.976 source.
                if (mode.getRefreshRate() == sourceRate && mode.getPhysicalWidth() <= requestedResolution) {
                    return mode;
                }
            }

            // finally, try to get a 2x integer match
            doubleRate = Math.round(rate) * 2;
            logger.Debug("*** source rate for double comparison: %d", doubleRate);
            for (Display.Mode mode : mDisplayModes) {
                if (mode.getRefreshRate() == doubleRate && mode.getPhysicalWidth() <= requestedResolution) {
                    return mode;
                }
            }

            return null;
        }

        // Resolution and Rate both anchor on the current mode, so without one no search is
        // possible.
        currentMode = getCurrentDisplayMode();

        if (currentMode == null) {
            return null;
        }

        // Keeps the current refresh rate and takes the first mode at or under the requested width,
        // which is the tallest such mode given the sort order.
        if (switchMode == SwitchMode.Resolution) {
            logger.Info("*** Searching for best resolution only with rate %s.  Requested resolution: %s", currentMode.getRefreshRate(), requestedResolution);
            for (Display.Mode mode : mDisplayModes) {

                if (mode.getRefreshRate() == currentMode.getRefreshRate() &&
                        mode.getPhysicalWidth() <= requestedResolution) {
                    return mode;
                }
            }
        } else {
            // Rate caps width at the current mode's width instead of the requested one, then runs
            // the same four rate passes as Both, without the per-pass log lines.
            logger.Info("*** Searching for best rate only with resolution %s.  Requested rate: %s", requestedResolution, rate);

            // first try to find a 2x match
            int doubleRate = Math.round(rate * 1000) * 2;
            for (Display.Mode mode : mDisplayModes) {
                int modeHz = Math.round(mode.getRefreshRate() * 1000);
                if (mode.getPhysicalWidth() <= currentMode.getPhysicalWidth() && modeHz == doubleRate) {
                    return mode;
                }
            }

            // next try to find a rate match
            int sourceRate = Math.round(rate * 1000);
            for (Display.Mode mode : mDisplayModes) {
                int modeHz = Math.round(mode.getRefreshRate() * 1000);
                if (mode.getPhysicalWidth() <= currentMode.getPhysicalWidth() && modeHz == sourceRate) {
                    return mode;
                }
            }

            // if a rate match could not be found, try to get an integer match
            sourceRate = Math.round(rate);
            for (Display.Mode mode : mDisplayModes) {
                if (mode.getPhysicalWidth() <= currentMode.getPhysicalWidth() && mode.getRefreshRate() == sourceRate) {
                    return mode;
                }
            }

            // finally, try to get a 2x integer match
            doubleRate = Math.round(rate) * 2;
            for (Display.Mode mode : mDisplayModes) {
                if (mode.getPhysicalWidth() <= currentMode.getPhysicalWidth() && mode.getRefreshRate() == doubleRate) {
                    return mode;
                }
            }
        }

        // Reached when no pass matched in Resolution or Rate.
        return null;
    }

    /**
     * Builds labels like 1080/23.98 from the physical height and the refresh rate to two decimals;
     * getCurrentDisplayModeName repeats the same format.
     */
    public static String getDisplayModeName(Display.Mode mode) {

        String size = mode.getPhysicalHeight() + "/";
        String hz = String.format("%.2f", mode.getRefreshRate());
        return size + hz;
    }

    /**
     * Adds one item per loaded mode to group 5 of the menu. The mode id is used as the item id so
     * a selection can be handed to setRefreshRate, and the array index is used as the order so the
     * menu keeps the sorted order.
     */
    public void buildCurrentDisplayOptions(MediaStream videoStream, Menu modeMenu) {
        // The best-mode lookup returns null itself when the array is null, so it can run before
        // the check below.
        Display.Mode bestMode = getCurrentBestDisplayMode(videoStream);
        Display.Mode currentMode = getCurrentDisplayMode();

        if (mDisplayModes == null) {
            return;
        }

        String name;
        int menuId = 0;
        for (Display.Mode mode : mDisplayModes) {
            name = "";
            if ((bestMode != null) && (bestMode.getModeId() == mode.getModeId())) {
                // The suffix marks the mode setBestRefreshRate would pick, giving labels such as
                // 1080/47.95 * .
                name = " * ";
            }

            name = getDisplayModeName(mode) + name;

            MenuItem item = modeMenu.add(5, mode.getModeId(), menuId, name);
            boolean isCurrentMode = (currentMode != null) && (mode.getModeId() == currentMode.getModeId());
            // Only the item matching the current mode id is checked; if the current mode is
            // unknown, none is.
            item.setChecked(isCurrentMode);

            menuId++;
        }

        // The group is checkable but not exclusive, so the check marks come only from the
        // setChecked calls above.
        modeMenu.setGroupCheckable(5, true, false);
    }

    /**
     * Returns null for a missing or non-video stream; otherwise searches with the stream's frame
     * rate and width under SwitchMode.Both, where a null width is raised to 1920 by the search.
     */
    public Display.Mode getCurrentBestDisplayMode(MediaStream videoStream) {
        if (videoStream == null || videoStream.getType() != MediaStreamType.Video) {
            return null;
        }

        return findBestDisplayMode(videoStream.getRealFrameRate(), videoStream.getWidth(), SwitchMode.Both);
    }

    public Display.Mode getCurrentDisplayMode() {
        return mHelper.getMode();
    }

    /**
     * Returns an empty string below API 23 or when the current mode is unknown.
     */
    public String getCurrentDisplayModeName() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Display.Mode mode = getCurrentDisplayMode();
            if(mode != null){
                String size = mode.getPhysicalHeight() + "/";
                String hz = String.format("%.2f", mode.getRefreshRate());
                return size + hz;
            }
        }

        return "";
    }

    /**
     * Replaces the mode array with the helper's list, which may be null; later searches and menus
     * then return nothing until a non-null list is loaded.
     */
    public void loadDisplayModes() {
        mDisplayModes = mHelper.getSupportedModes();

        if (mDisplayModes != null) {
            // Orders by physical height descending, then refresh rate ascending, for example
            // 2160/24, 2160/60, 1080/24, 1080/60; the searches rely on this order to prefer the
            // tallest allowed mode.
            Arrays.sort(mDisplayModes, new Comparator<Display.Mode>() {
                @Override
                public int compare(Display.Mode x, Display.Mode y) {
                    if (x.getPhysicalHeight() < y.getPhysicalHeight()) {
                        return 1;
                    }
                    if (x.getPhysicalHeight() == y.getPhysicalHeight() && x.getRefreshRate() > y.getRefreshRate()) {
                        return 1;
                    }
                    if (x.getPhysicalHeight() > y.getPhysicalHeight()) {
                        return -1;
                    }
                    if (x.getRefreshRate() < y.getRefreshRate()) {
                        return -1;

                    }
                    return 0;
                }
            });

            logger.Info("** Available display refresh rates:");
            for (Display.Mode mode : mDisplayModes) {
                logger.Info("%s/%s", mode.getPhysicalHeight(), Float.toString(mode.getRefreshRate()));
            }
        }
    }

    public void registerModeChangeListener(UhdHelperListener modeListener) {
        mHelper.registerModeChangeListener(modeListener);
    }

    /**
     * Returns true only when a different mode id was requested. setRefreshRate logs and swallows
     * failures, so true does not mean the switch took effect.
     */
    public boolean setBestRefreshRate(Window window, MediaStream videoStream) {
        if (videoStream == null) {
            logger.Error("Null video stream attempting to set refresh rate");
            return false;
        }

        Display.Mode currentMode = getCurrentDisplayMode();
        if (currentMode == null) {
            logger.Info("*** Current display mode unknown, refresh rate left as is");
            return false;
        }

        // A missing width defaults to 1280, which the search then raises to 1920.
        Display.Mode newMode = findBestDisplayMode(videoStream.getRealFrameRate(), videoStream.getWidth() != null ? videoStream.getWidth() : 1280, SwitchMode.Both);
        if (newMode != null) {
            logger.Info("*** Best refresh mode is: %s/%s", newMode.getPhysicalHeight(), newMode.getRefreshRate());

            // Comparing mode ids avoids asking for a switch to the mode already in use.
            if (currentMode.getModeId() != newMode.getModeId()) {
                logger.Info("*** Attempting to change refresh rate from %s/%s", currentMode.getPhysicalHeight(), currentMode.getRefreshRate());
                setRefreshRate(window, newMode.getModeId());

                return true;
            } else {
                logger.Info("Display is already in best mode");
                return false;
            }
        } else {
            logger.Info("*** Unable to find display mode for refresh rate: %s", videoStream.getRealFrameRate());
            return false;
        }
    }

    public void setRefreshRate(Window window, int mode) {
        try {
            mHelper.setPreferredDisplayModeId(window, mode, false);
        } catch (Exception e) {
            logger.ErrorException("Error setting refresh rate", e);
        }
    }

    /**
     * True on API 23 and above regardless of the mode list. Below that, the helper must report
     * more than one supported mode, since && binds tighter than ||.
     */
    public boolean supportsDisplayModeSwitching() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || mHelper.getSupportedModes() != null && mHelper.getSupportedModes().length > 1;
    }

    public void unregisterDisplayModeChangeListener(UhdHelperListener modeListener) {
        mHelper.unregisterDisplayModeChangeListener(modeListener);
    }

    /**
     * Selects what findBestDisplayMode may change: Resolution keeps the current rate, Rate keeps
     * the current width as the cap, and Both matches the stream's rate under the requested width.
     */
    private enum SwitchMode {
        Resolution,
        Rate,
        Both
    }
}

/*
 * Stand-in: mpv's Java wrapper (libmpv through JNI), which no registry serves and which needs the
 * native player. Only the members the project calls.
 */
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;

public class MPVLib {

    public static void create(Context context) {
    }

    public static void init() {
    }

    public static void destroy() {
    }

    public static void attachSurface(Surface surface) {
    }

    public static void detachSurface() {
    }

    public static void command(String[] command) {
    }

    public static int setOptionString(String name, String value) {
        return 0;
    }

    public static Integer getPropertyInt(String property) {
        return null;
    }

    public static void setPropertyInt(String property, Integer value) {
    }

    public static Boolean getPropertyBoolean(String property) {
        return null;
    }

    public static void setPropertyBoolean(String property, Boolean value) {
    }

    public static String getPropertyString(String property) {
        return null;
    }

    public static void setPropertyString(String property, String value) {
    }

    public static Double getPropertyCache(String property) {
        return null;
    }

    public static void observeProperty(String property, int format) {
    }

    public static void addObserver(EventObserver observer) {
    }

    public static void removeObserver(EventObserver observer) {
    }

    public static void addLogObserver(LogObserver observer) {
    }

    public static void removeLogObserver(LogObserver observer) {
    }
}

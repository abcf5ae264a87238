/*
 * Answers questions from a web page about the device and the app, and lets the page restyle the
 * system bars. The methods marked @JavascriptInterface are callable from JavaScript once the
 * object is exposed to a WebView, and several delegate to static helpers that take a Context.
 * Device facts come from Build, Settings, PackageManager and UiModeManager. The bar-colour setters
 * act only when the context is an Activity, and they post their view changes to the UI thread. The
 * display-mode-switching answer is computed once per instance and cached.
 */
package com.mb.android;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mb.android.media.Display.DisplayHelper;
import com.mb.android.model.logging.ILogger;
import com.mb.android.sync.data.AndroidFileRepository;
import com.mb.android.sync.data.ExternalStorageInfoList;

public class AndroidAppHost {

    public static String AppName = "Emby for Android";

    private Context mContext;
    private ILogger logger;

    /**
     * Null until first asked; afterwards it holds DisplayHelper's answer, so display modes are
     * loaded only once per instance.
     */
    private Boolean supportsDisplayModeSwitching;

    public AndroidAppHost(Context context, ILogger logger) {
        mContext = context;
        this.logger = logger;
    }

    /**
     * Returns false only when Build.MODEL, lowercased, contains one specific model string; a null
     * model or any other model returns true.
     */
    @JavascriptInterface
    public boolean allowBackdropFilter() {

        String model = Build.MODEL;

        if (model == null) {
            return true;
        }

        if (model.toLowerCase().indexOf("pixel 6") != -1) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public String getAppName() {
        return AppName;
    }

    /**
     * Reads versionName from this app's own package; returns null if the package lookup fails or
     * no versionName is set.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        String version = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return version;
    }

    @JavascriptInterface
    public String getAppVersion() {
        return getAppVersion(mContext);
    }

    /**
     * Returns "tv" on television devices and null otherwise.
     */
    @JavascriptInterface
    public String getDefaultLayout() {

        if (isTvDevice(mContext, logger)) {
            return "tv";
        }

        return null;
    }

    /**
     * Returns the Settings.Secure.ANDROID_ID value as stored, which can be null.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public String getDeviceId() {
        return getDeviceId(mContext);
    }

    /**
     * Tries each source in order and returns the first non-empty value: the global device name
     * (API 25 and up), then system device_name, system bluetooth_name, secure device_name and
     * secure bluetooth_name, and finally Build.MODEL. Only the two secure lookups sit inside the
     * try; an exception there is printed and the method falls through to the model.
     */
    public static String getDeviceName(Context context) {
        String name;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (name != null && name.length() > 0) {
                return name;
            }
        }

        name = Settings.System.getString(context.getContentResolver(), "device_name");
        if (name != null && name.length() > 0) {
            return name;
        }

        name = Settings.System.getString(context.getContentResolver(), "bluetooth_name");
        if (name != null && name.length() > 0) {
            return name;
        }

        try {
            name = Settings.Secure.getString(context.getContentResolver(), "device_name");
            if (name != null && name.length() > 0) {
                return name;
            }

            name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Build.MODEL;
    }

    @JavascriptInterface
    public String getDeviceName() {
        String name = getDeviceName(mContext);
        logger.Info("Device Name: %s", name);
        return name;
    }

    /**
     * True when Build.DEVICE ends in _cheets or begins with cheets_. String.matches needs the
     * whole string to match, and .+ requires at least one character on the other side of the fixed
     * part.
     */
    public static boolean isArc() {
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    @JavascriptInterface
    public String getFcmToken() {

        // Returns the token saved under fcmtoken in the App preferences file, or null if nothing
        // has been stored.
        SharedPreferences sharedPref = mContext.getSharedPreferences("App", Context.MODE_MULTI_PROCESS);
        return sharedPref.getString("fcmtoken", null);
    }

    @JavascriptInterface
    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public ExternalStorageInfoList getWritableExternalStorageDirs() {
        return AndroidFileRepository.getExternalStorageDirs(mContext);
    }

    @JavascriptInterface
    public boolean hasCamera() {
        PackageManager pm = mContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Lowercases a string literal and searches it for the same literal, so the result never
     * depends on runtime state; supportsPlayStore and supportsSync both return this value.
     */
    public static boolean isGoogleBuildFlavor() {

        return "google".toLowerCase().indexOf("google") != -1;
    }

    /**
     * Below API 23 it checks for the television or leanback system feature; from API 23 on it asks
     * UiModeManager whether the current mode type is television. Any exception is logged and
     * treated as not a TV.
     */
    public static boolean isTvDevice(Context context, ILogger logger) {

        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return context.getPackageManager().hasSystemFeature("android.hardware.type.television") || context.getPackageManager().hasSystemFeature("android.software.leanback");
            }

            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return false;

        } catch (Exception ex) {
            logger.ErrorException("Error in isTvDevice", ex);
            return false;
        }
    }

    @JavascriptInterface
    public void setNavigationBarForegroundColor(String color) {

        // A context that is not an Activity has no window to change, so the call does nothing.
        if (!(mContext instanceof Activity)) {
            return;
        }

        logger.Info("setNavigationBarForegroundColor %s", color);

        final Activity activity = (Activity) mContext;
        // JavaScript interface calls arrive on a thread other than the UI thread, and window views
        // must be changed on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View decorView = activity.getWindow().getDecorView();
                    int uiOptions = decorView.getSystemUiVisibility();

                    // "dark", in any case, sets the light-navigation-bar flag, which gives dark
                    // icons on a light bar; any other value clears it. The current mask is read
                    // and written back, so other visibility flags are preserved.
                    if (color.equalsIgnoreCase("dark")) {
                        uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    } else {
                        uiOptions &= (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    }

                    decorView.setSystemUiVisibility(uiOptions);
                } catch (Exception ex) {
                    logger.ErrorException("Error in setNavigationBarForegroundColor", ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void setStatusBarForegroundColor(String color) {

        if (!(mContext instanceof Activity)) {
            return;
        }

        logger.Info("setStatusBarForegroundColor %s", color);

        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View decorView = activity.getWindow().getDecorView();
                    int uiOptions = decorView.getSystemUiVisibility();

                    // Uses the same scheme for the status bar. A null color throws inside the try
                    // and is only logged.
                    if (color.equalsIgnoreCase("dark")) {
                        uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        uiOptions &= (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }

                    decorView.setSystemUiVisibility(uiOptions);
                } catch (Exception ex) {
                    logger.ErrorException("Error in setStatusBarForegroundColor", ex);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean supportsDisplayModeSwitching() {

        // Display modes are loaded only on the first call; later calls return the cached Boolean.
        if (supportsDisplayModeSwitching == null) {
            DisplayHelper helper = new DisplayHelper(mContext, logger);
            helper.loadDisplayModes();
            this.supportsDisplayModeSwitching = helper.supportsDisplayModeSwitching();
        }

        return this.supportsDisplayModeSwitching;
    }

    @JavascriptInterface
    public boolean supportsPlayStore() {

        return isGoogleBuildFlavor();
    }

    @JavascriptInterface
    public boolean supportsSync() {

        return isGoogleBuildFlavor();
    }
}

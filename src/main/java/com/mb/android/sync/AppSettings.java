/*
 * Keeps app and sync settings in the private "Sync" SharedPreferences file, read by native code
 * and partly exposed to WebView JavaScript. Most values are stored as text, so the typed getters
 * parse them with fallbacks: boolean text, numbers, lists split on "||" or commas, and JSON
 * subtitle styles. A few keys are stored as real booleans instead. Writes use apply, so they are
 * asynchronous. set is the generic writer used from script, and for the camera upload server list
 * it also broadcasts the old and new lists.
 */
package com.mb.android.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.media.SubtitleStyles;
import com.mb.android.model.serialization.IJsonSerializer;

public class AppSettings {

    private SharedPreferences syncPreferences;
    private LocalBroadcastManager broadcastManager;
    private IJsonSerializer jsonSerializer;
    private ILogger logger;

    public AppSettings(Context context) {
        syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        jsonSerializer = new GsonJsonSerializer();
        logger = AppLogger.getLogger(context);
    }

    @JavascriptInterface
    public void clearSyncPath() {
        syncPreferences
                .edit()
                .remove("syncPath")
                .apply();
    }

    @SuppressLint("ApplySharedPref")
    public String getAcceptedCertificates(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String cur = prefs.getString("acurls1", null);
            if (cur != null) {
                syncPreferences.edit().putString("acurls1", cur).commit();
                prefs.edit().putString("acurls1", null).apply();
            }
        }
        return syncPreferences.getString("acurls1", "");
    }

    public String getBackgroundVideoEnabled() {
        return syncPreferences.getString("backgroundVideo", null);
    }

    public boolean getCameraUploadAllFolders() {
        // Only text equal to "true", ignoring case, counts as true. A missing key or any other
        // text is false.
        return Boolean.parseBoolean(syncPreferences.getString("cameraUploadAllFolders", "false"));
    }

    public String[] getCameraUploadFolders() {
        String value = syncPreferences.getString("cameraUploadFolders", "");
        // Folders are separated by a double pipe. For example, "A||B" gives [A, B]. A missing or
        // empty value gives an empty array, where split would return [""].
        return value.isEmpty() ? new String[0] : value.split("\\|\\|");
    }

    public Boolean getCameraUploadOnlyOnWifi() {
        // Defaults to true when unset. Any text other than "true", ignoring case, reads as false.
        return Boolean.valueOf(syncPreferences.getString("cameraUploadOnlyOnWifi", "true"));
    }

    public Boolean getCameraUploadProgressEnabled() {
        // Stored as a real boolean, unlike most keys here. Write it with
        // setCameraUploadProgressEnabled, because a string under this key would make getBoolean
        // throw ClassCastException.
        return syncPreferences.getBoolean("cameraUploadProgress", false);
    }

    public String[] getCameraUploadServers() {
        String value = syncPreferences.getString("cameraUploadServers", "");
        // Comma-separated, with the same empty-value rule as the folder list.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    public Boolean getDownloadProgressEnabled() {
        return Boolean.valueOf(syncPreferences.getString("downloadProgressEnabled", "false"));
    }

    @Nullable
    public String getLastPlayedQueue() {
        // Gives "" when nothing is saved. Saving null through setLastPlayedQueue removes the key,
        // so that also reads back as "".
        return syncPreferences.getString("lastPlayedQueue", "");
    }

    public boolean getRefreshRateSwitchingEnabled() {
        return Boolean.valueOf(syncPreferences.getString("enableRefreshRateSwitching", "false"));
    }

    public String[] getSaveStreamServers() {
        String value = syncPreferences.getString("saveStreamServers", "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

   public long getSkipBackLength() {
        // Unparsable stored text falls back to 10000. For example, "5000" gives 5000 and "abc"
        // gives 10000.
        String skipBackLengthStr = syncPreferences.getString("skipBackLength", "10000");
        Long skipBackLength = 10000L;

        try {
            skipBackLength = Long.parseLong(skipBackLengthStr);
        } catch (NumberFormatException e) {
            // keep the default length
        }

        return skipBackLength;
    }

    public long getSkipForwardLength() {
        // Same parsing and 10000 fallback as getSkipBackLength, under its own key.
        String skipForwardLengthStr = syncPreferences.getString("skipForwardLength", "10000");
        Long skipForwardLength = 10000L;

        try {
            skipForwardLength = Long.parseLong(skipForwardLengthStr);
        } catch (NumberFormatException e) {
            // keep the default length
        }

        return skipForwardLength;
    }

    public SubtitleStyles getSubtitleStyles() {
        // An empty or malformed value, or one that deserializes to null, yields a default
        // SubtitleStyles, so callers never get null.
        String value = syncPreferences.getString("localplayersubtitleappearance3", "");
        SubtitleStyles subtitleStyles;
        try {
            subtitleStyles = jsonSerializer.DeserializeFromString(value, SubtitleStyles.class);
        } catch (Exception exc) {
            logger.ErrorException("Error deserializing subtitle styles", exc);
            subtitleStyles = null;
        }

        return subtitleStyles != null ? subtitleStyles : new SubtitleStyles();
    }

    public Boolean getSyncActive() {
        return syncPreferences.getBoolean("syncActive", false);
    }

    @JavascriptInterface
    public Boolean getSyncOnlyOnWifi() {
        // Defaults to true, so sync is limited to Wi-Fi until the user turns that off.
        return syncPreferences.getBoolean("syncOnlyOnWifi", true);
    }

    @JavascriptInterface
    public String getSyncPath() {
        return syncPreferences.getString("syncPath", null);
    }

    @JavascriptInterface
    public Boolean getSyncWhenRoaming() {
        return syncPreferences.getBoolean("syncWhenRoaming", false);
    }

    public boolean hasPremiereStatus(String pluginId) {
        // Each plugin has its own "premiere-" key, stored as boolean text and false when absent.
        String key = "premiere-" + pluginId;
        return Boolean.parseBoolean(syncPreferences.getString(key, "false"));
    }

    @JavascriptInterface
    public void remove(String key) {
        syncPreferences
                .edit()
                .remove(key)
                .apply();
    }

    @JavascriptInterface
    public void set(String name, String value) {

        // The old value is read before the overwrite so the broadcast can carry both lists.
        String oldValue = syncPreferences.getString(name, "");

        syncPreferences
                .edit()
                .putString(name, value)
                .apply();

        if ("cameraUploadServers".equals(name)) {
            Intent cameraUploadIntent = new Intent("com.mb.android.ACTION_CAMERA_UPLOAD_CHANGED");
            // Both lists are split on commas. An unset old value gives a one-element array holding
            // "", and a null new value is treated as "".
            cameraUploadIntent.putExtra("oldValue", oldValue.split(","));
            cameraUploadIntent.putExtra("newValue", (value == null ? "" : value).split(","));

            broadcastManager.sendBroadcast(cameraUploadIntent);
        }
    }

    /**
     * Overwrites the migrated copy that getAcceptedCertificates reads.
     */
    public void setAcceptedCertificates(String curls) {
        syncPreferences
                .edit()
                .putString("acurls1", curls)
                .apply();
    }

    @JavascriptInterface
    public void setCameraUploadProgressEnabled(boolean enabled) {
        syncPreferences
                .edit()
                .putBoolean("cameraUploadProgress", enabled)
                .apply();
    }

    public void setLastPlayedQueue(String json) {
        syncPreferences
                .edit()
                .putString("lastPlayedQueue", json)
                .apply();
    }

    @JavascriptInterface
    public void setRefreshRateSwitchingEnabled(boolean enabled) {
        // Stored as "true" or "false" text to match the string parsing in
        // getRefreshRateSwitchingEnabled.
        syncPreferences
                .edit()
                .putString("enableRefreshRateSwitching", String.valueOf(enabled))
                .apply();
    }

    public void setSyncActive(boolean active) {
        // Stored as a real boolean and read with getBoolean in getSyncActive.
        syncPreferences
                .edit()
                .putBoolean("syncActive", active)
                .apply();
    }

    @JavascriptInterface
    public void setSyncOnlyOnWifi(boolean onlyWifi) {
        syncPreferences
                .edit()
                .putBoolean("syncOnlyOnWifi", onlyWifi)
                .apply();
    }

    @JavascriptInterface
    public void setSyncPath(String syncPath) {
        syncPreferences
                .edit()
                .putString("syncPath", syncPath)
                .apply();
    }

    @JavascriptInterface
    public void setSyncWhenRoaming(boolean syncWhenRoaming) {
        syncPreferences
                .edit()
                .putBoolean("syncWhenRoaming", syncWhenRoaming)
                .apply();
    }
}

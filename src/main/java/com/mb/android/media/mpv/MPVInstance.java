/*
 * Holds one process-wide mpv player behind static methods, with its state read and changed under a
 * single lock. init creates and configures the native player, registers an MpvEventObserver and
 * starts watching playback properties. loadFile and appendFile then queue media, and destroy tears
 * everything down so that init can run again. Neither load method checks that init has run, so
 * callers must order the calls themselves.
 */
package com.mb.android.media.mpv;

import android.content.Context;
import android.os.Build;

import com.mb.android.model.extensions.StringHelper;

import is.xyz.mpv.MPVLib;

public class MPVInstance {

    private static boolean enableAudioTrackOutput() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer == null || !"samsung".equalsIgnoreCase(manufacturer);
    }

    /**
     * Guards IsInitialized, currentMediaType and every native call made by this class.
     */
    private static Object syncLock = new Object();

    public static boolean IsInitialized;
    private static String currentMediaType;

    /**
     * When already initialized, this returns false and changes nothing, so the observer and
     * options from the first call stay in effect.
     */
    public static boolean init(Context context,
                               MpvEventObserver eventObserver,
                               boolean enableAudioTrackOutput) {
        synchronized (syncLock) {
            if (!IsInitialized) {
                MPVLib.create(context);
                MPVLib.setOptionString("msg-level", "all=debug");
                // Config options are set before MPVLib.init, because mpv reads its config file
                // while initializing. The file is looked up in the app's files directory.
                MPVLib.setOptionString("config", "yes");
                MPVLib.setOptionString("config-dir", context.getFilesDir().getPath());

                MPVLib.init();
                MPVLib.setOptionString("vo", "gpu");
                MPVLib.setOptionString("gpu-context", "android");

                MPVLib.setOptionString("hwdec", "mediacodec-copy");
                MPVLib.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9");
                MPVLib.setOptionString("audio-display", "no");
                MPVLib.setOptionString("ao", enableAudioTrackOutput ? "audiotrack" : "opensles");
                MPVLib.setOptionString("tls-verify", "no");
                // The demuxer keeps 220 * 1024 * 1024 = 230686720 bytes ahead of the play
                // position, and the same amount behind it for seeking back.
                MPVLib.setOptionString("demuxer-max-bytes", String.valueOf(220 * 1024 * 1024));
                MPVLib.setOptionString("demuxer-max-back-bytes", String.valueOf(220 * 1024 * 1024));

                // One object receives both events and log lines, and destroy must be given that
                // same instance to unregister it.
                MPVLib.addObserver(eventObserver);
                MPVLib.addLogObserver(eventObserver);

                observeProperties();

                IsInitialized = true;
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean hasMedia() {
        synchronized (syncLock) {
            // This stays true from the first loadFile until destroy, because nothing here clears
            // the type when playback ends.
            return IsInitialized && currentMediaType != null;
        }
    }

    public static boolean hasMedia(String mediaType) {
        synchronized (syncLock) {
            return IsInitialized && StringHelper.EqualsIgnoreCase(currentMediaType, mediaType);
        }
    }

    public static boolean isStopped() {
        synchronized (syncLock) {
            // An uninitialized player counts as stopped, so mpv is only queried once it exists.
            return !IsInitialized || MPVLib.getPropertyBoolean("idle-active");
        }
    }

    public static void loadFile(String mediaSource,
                                String mediaType,
                                boolean append) {
        synchronized (syncLock) {
            currentMediaType = mediaType;

            // With append set, the file joins the playlist and mpv starts it if idle. Otherwise it
            // replaces what is playing.
            MPVLib.command(append ?
                    new String[]{
                            "loadfile",
                            mediaSource,
                            "append-play"} :
                    new String[]{
                            "loadfile",
                            mediaSource});
        }
    }

    /**
     * Adds the file to the playlist without starting it, and leaves currentMediaType unchanged.
     */
    public static void appendFile(String mediaSource) {
        synchronized (syncLock) {
            MPVLib.command(new String[]{
                    "loadfile",
                    mediaSource,
                    "append"});
        }
    }

    public static void destroy(MpvEventObserver eventObserver) {
        synchronized (syncLock) {
            // Does nothing when not initialized. Otherwise it resets both fields, so hasMedia
            // turns false and a later init builds a fresh player.
            if (IsInitialized) {
                MPVLib.removeObserver(eventObserver);
                MPVLib.removeLogObserver(eventObserver);

                MPVLib.destroy();

                IsInitialized = false;
                currentMediaType = null;
            }
        }
    }

    // mpv formats: 0 = none, 3 = flag, 4 = int64
    private static void observeProperties() {
        // Runs inside init's lock. The int64 format delivers time-pos and duration as whole
        // seconds, which the observer turns into milliseconds.
        MPVLib.observeProperty("time-pos", 4);
        MPVLib.observeProperty("duration", 4);
        MPVLib.observeProperty("playlist-pos", 4);
        MPVLib.observeProperty("pause", 3);
        MPVLib.observeProperty("track-list", 0);
        MPVLib.observeProperty("eof-reached", 3);
    }
}

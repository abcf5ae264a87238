/*
 * Turns mpv callbacks into JavaScript calls that the messenger delivers to a web view, and into
 * protected hooks that subclasses override. Each message is prefixed with clientObjectName, for
 * example "VlcVideoPlayer.onEvent('file-loaded');", so setIsVideoPlayback must run before events
 * arrive or the prefix is formatted as "null". Every message passes through RespondToWebView,
 * where reportEvents can mute it. File loading starts a stream volume observer, and onShutdown
 * stops it.
 */
package com.mb.android.media.mpv;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.CallSuper;

import com.mb.android.media.DefaultStreamVolumeObserver;
import com.mb.android.media.MediaService;
import com.mb.android.model.logging.ILogger;

import is.xyz.mpv.EventObserver;
import is.xyz.mpv.LogObserver;
import is.xyz.mpv.MPVLib;

public class MpvEventObserver implements EventObserver,
        LogObserver {

    private ILogger logger;
    private Context context;
    private MediaService.UIMessenger messenger;

    /**
     * Forwards system volume changes to the web view. It is started by onPlaying and stopped by
     * onShutdown.
     */
    private final DefaultStreamVolumeObserver volumeObserver;

    private String clientObjectName;
    private boolean reportEvents;

    public MpvEventObserver(ILogger logger,
                            Context context,
                            MediaService.UIMessenger messenger,
                            boolean reportEvents) {
        this.logger = logger;
        this.context = context;
        this.messenger = messenger;
        this.reportEvents = reportEvents;
        // For example, volume 7 during audio playback sends "VlcAudioPlayer.notifyVolumeChange(7,
        // true);".
        this.volumeObserver = new DefaultStreamVolumeObserver(this.context) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onVolumeChanged(int volume,
                                        int maxVolume) {
                RespondToWebView(String.format("%s.notifyVolumeChange(%d, true);",
                        clientObjectName, volume));
            }
        };
    }

    /**
     * While reportEvents is false, messages are discarded rather than queued, so the web view
     * never learns of them.
     */
    private void RespondToWebView(String result) {
        if (this.reportEvents) {
            this.messenger.sendMessage(result);
        }
    }

    /**
     * Gates the noisiest logging: raw properties, string properties, mpv log lines and cache
     * updates.
     */
    private boolean enableDebugLog = false;

    @Override
    public void event(int eventId) {
        // Only start-file and file-loaded are acted on; every other event id is ignored.
        switch (eventId) {
            case 6: // MPV_EVENT_START_FILE
                logger.Info("MPV_EVENT_START_FILE");
                RespondToWebView(String.format("%s.onEvent('start-file');", clientObjectName));
                break;

            case 8: // MPV_EVENT_FILE_LOADED
                logger.Info("MPV_EVENT_FILE_LOADED");

                RespondToWebView(String.format("%s.onEvent('file-loaded');", clientObjectName));
                // onPlaying runs only after the web view is told the file loaded, and it starts
                // the volume observer.
                onPlaying();
                break;

            default:
                break;
        }
    }

    @Override
    public void eventProperty(String property) {
        if (enableDebugLog) {
            logger.Info("Mpv property %s", property);
        }
    }

    @Override
    public void eventProperty(String property,
                              long value) {
        // time-pos is matched first and returns before the info log below, which keeps the
        // per-tick updates out of the log. Negative positions are dropped. For example, 12 seconds
        // becomes 12000 ms, sent as onPropertyChange('time-pos', 12000), and then onTimeUpdate
        // reports the cache range.
        if (property.equalsIgnoreCase("time-pos")) {
            if (value >= 0) {
                long positionMs = value * 1000;
                RespondToWebView(String.format("%s.onPropertyChange('%s', %s);",
                        clientObjectName, property, String.valueOf(positionMs)));
                onTimeUpdate(positionMs);
            }
            return;
        }

        logger.Info("Mpv long property %s: %s", property, String.valueOf(value));

        // These case labels match exactly, unlike the case-insensitive time-pos check above.
        switch (property) {
            case "duration":
                long durationMs = value * 1000;
                RespondToWebView(String.format("%s.onPropertyChange('%s', %s);",
                        clientObjectName, property, String.valueOf(durationMs)));
                onDurationChange(durationMs);
                break;
            case "playlist-pos":
                // The playlist position is an index, so it is sent unscaled, unlike the time
                // values.
                RespondToWebView(String.format("%s.onPropertyChange('%s', %s);",
                        clientObjectName, property, String.valueOf(value)));
                onPlaylistPosUpdate(value);
                break;

            case "end-file":
                // Reason 0 sends 'ended' and calls onEndReached(true). Reason 2 sends 'end-file'
                // and calls onStopped. Reason 4 sends 'error' and calls onError. Any other value
                // sends 'end-file' and calls no hook.
                if (value == 0) {
                    //eof
                    RespondToWebView(String.format("%s.onEvent('ended');", clientObjectName));
                    onEndReached(true);
                } else if (value == 2) {
                    RespondToWebView(String.format("%s.onEvent('end-file');", clientObjectName));
                    onStopped();
                } else if (value == 4) {
                    RespondToWebView(String.format("%s.onEvent('error');", clientObjectName));
                    onError();
                    break;
                } else {
                    RespondToWebView(String.format("%s.onEvent('end-file');", clientObjectName));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void eventProperty(String property,
                              String value) {
        if (enableDebugLog) {
            logger.Info("Mpv String property %s: %s", property, value);
        }
    }

    @Override
    public void eventProperty(String property,
                              boolean value) {
        // Every boolean property is logged and forwarded to the web view before the hooks run.
        logger.Info("Mpv boolean property %s: %s", property, String.valueOf(value));
        RespondToWebView(String.format("%s.onPropertyChange('%s', %s);",
                clientObjectName, property, String.valueOf(value)));

        if ("pause".equalsIgnoreCase(property)) {
            if (value) {
                onPaused();
            } else {
                onUnpaused();
            }
        } else if ("eof-reached".equalsIgnoreCase(property)) {
            if (value) {
                // Only a change to true reports an end. The false passed here lets subclasses tell
                // this path apart from end-file reason 0, which passes true.
                onEndReached(false);
            }
        }
    }

    @Override
    public void logMessage(String prefix,
                           int level,
                           String text) {
        if (enableDebugLog)
            logger.Info("Mpv log [%s:%d] %s", prefix, level, text);
    }

    protected void onError() {
    }

    /**
     * On each position tick, this reads the cached range in seconds and converts it to whole
     * milliseconds. For example, 3.5 and 40.25 become 3500 and 40250. If either end is null, both
     * become 0. Any exception is logged and swallowed, so a failed cache read never escapes into
     * mpv's callback.
     */
    protected void onTimeUpdate(long time) {
        try {
            Double cacheStart = MPVLib.getPropertyCache("start");
            Double cacheEnd = MPVLib.getPropertyCache("end");

            if (cacheStart == null || cacheEnd == null) {
                cacheStart = 0d;
                cacheEnd = 0d;
            }

            cacheStart *= 1000;
            cacheEnd *= 1000;

            if (enableDebugLog)
                logger.Info("MPV cache update (%s, %s)", String.valueOf(cacheStart.intValue()), String.valueOf(cacheEnd.intValue()));

            RespondToWebView(String.format("%s.onCacheUpdate(%s, %s);",
                    clientObjectName, String.valueOf(cacheStart.intValue()), String.valueOf(cacheEnd.intValue())));
            onCacheUpdate(cacheStart, cacheEnd);

        } catch (Exception ex) {
            logger.ErrorException("Error getting mpv cache values", ex);
        }
    }

    /**
     * The empty hooks from here on exist for subclasses to override; the defaults do nothing.
     */
    protected void onPaused() {

    }

    protected void onUnpaused() {

    }

    protected void onDurationChange(long duration) {

    }

    protected void onCacheUpdate(double start,
                                 double end) {

    }

    /**
     * Subclasses that override this must call super, or the volume observer never starts.
     */
    @CallSuper
    protected void onPlaying() {
        this.volumeObserver.start();
    }

    protected void onStopped() {

    }

    protected void onPlaylistPosUpdate(long pos) {

    }

    protected void onEndReached(boolean completed) {

    }

    /**
     * The setting can change at any time. Messages produced while it is false are lost, not
     * replayed.
     */
    public void setShouldReportEvents(boolean shouldReport) {

        this.reportEvents = shouldReport;
    }

    /**
     * Picks the JavaScript object that receives every later message, so it must be set before
     * playback events start.
     */
    public void setIsVideoPlayback(boolean isVideoPlayback) {
        this.clientObjectName = isVideoPlayback ? "VlcVideoPlayer" :
                "VlcAudioPlayer";
    }

    /**
     * Subclasses that override this must call super, which sends 'shutdown' and stops the volume
     * observer.
     */
    @CallSuper
    protected void onShutdown() {
        RespondToWebView(String.format("%s.onEvent('shutdown');", clientObjectName));
        this.volumeObserver.stop();
    }
}

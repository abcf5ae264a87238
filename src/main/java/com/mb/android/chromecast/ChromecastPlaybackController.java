/*
 * Every command is posted to a main-looper Handler and looks up the current CastSession only when
 * it runs, so a command issued with no session does nothing. Volume reaches the session on a 0-1
 * scale: setReceiverVolume converts from 0-100, and volumeUp and volumeDown step by 0.05 and
 * clamp. Exceptions from the session are logged, not propagated. startVolumeListener attaches one
 * CastVolumeListener that relays volume and mute changes to a VolumeChangedListener.
 */
package com.mb.android.chromecast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;

/**
 * Sends messages and volume commands to the current cast session on the main thread
 */
public class ChromecastPlaybackController {

    /**
     * The listener attached by startVolumeListener, or null; stopVolumeListener removes it from
     * whichever session is current at that moment.
     */
    private CastVolumeListener castVolumeListener;
    private final Handler handler;
    private final IJsonSerializer jsonSerializer;
    private final ILogger logger;
    private final SessionManager sessionManager;

    public ChromecastPlaybackController(SessionManager sessionManager, ILogger logger) {
        this.sessionManager = sessionManager;
        this.logger = logger;

        // Posting to the main looper lets callers on any thread, such as the JavaScript bridge,
        // issue commands.
        handler = new Handler(Looper.getMainLooper());

        jsonSerializer = new GsonJsonSerializer();
    }

    public void sendMessage(ChromecastMessage message) {
        // The whole message object is serialized to a JSON string and then sent like any raw
        // string.
        sendMessage(jsonSerializer.SerializeToString(message));
    }

    public void sendMessage(String message) {
        // The session is looked up when the task runs, not when it is posted, so a session that
        // ended in between is skipped.
        handler.post(() -> {
            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession != null) {
                try {
                    castSession.sendMessage(Chromecast.NAMESPACE, message);
                } catch (Exception e) {
                    logger.ErrorException("Error sending Chromecast message", e);
                }
            }
        });
    }

    public void setReceiverMuted(final boolean muted) {

        handler.post(() -> {
            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession != null) {
                try {
                    castSession.setMute(muted);
                } catch (Exception e) {
                    logger.ErrorException("Error setting mute", e);
                }
            }
        });
    }

    public void setReceiverVolume(final double level) {

        handler.post(() -> {
            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession != null) {
                try {
                    // level is 0-100, the cast session expects 0-1
                    double deviceLevel = Math.max(Math.min(level, 100), 0);
                    // For example, 150 clamps to 100 and becomes 1.0, 35 becomes 0.35, and -5
                    // becomes 0.
                    double castLevel = deviceLevel / 100;
                    castSession.setVolume(castLevel);
                } catch (Exception e) {
                    logger.ErrorException("Error setting volume", e);
                }
            }
        });
    }

    public void startVolumeListener(final VolumeChangedListener listener) {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                // castVolumeListener is touched only inside handler tasks on the main thread, so
                // start and stop need no lock. A listener from an earlier start is replaced.
                if (castVolumeListener != null) {
                    castSession.removeCastListener(castVolumeListener);
                }
                castVolumeListener = new CastVolumeListener(castSession, listener);
                try {
                    castSession.addCastListener(castVolumeListener);
                } catch (Exception e) {
                    logger.ErrorException("Error setting Chromecast mute", e);
                }
            }
        });
    }

    public void stopVolumeListener() {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {
                    if (castVolumeListener != null) {
                        castSession.removeCastListener(castVolumeListener);
                        // Cleared only after removal succeeds; if removal throws, the reference is
                        // kept.
                        castVolumeListener = null;
                    }
                } catch (Exception e) {
                    logger.ErrorException("Error setting Chromecast mute", e);
                }
            }
        });
    }

    public void toggleReceiverMuted() {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {
                    // Reads the mute state and writes its negation in one task, so toggles posted
                    // one after another alternate.
                    castSession.setMute(!castSession.isMute());
                } catch (Exception e) {
                    logger.ErrorException("Error setting Chromecast mute", e);
                }
            }
        });
    }

    public void volumeDown() {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {
                    // Example: 0.03 - 0.05 = -0.02 clamps to 0, so repeated presses stop at the
                    // lower bound.
                    double level = castSession.getVolume() - .05;

                    level = Math.max(Math.min(level, 1), 0);

                    castSession.setVolume(level);
                } catch (Exception e) {
                    logger.ErrorException("Error setting volume", e);
                }
            }
        });
    }

    public void volumeUp() {

        handler.post(() -> {

            CastSession castSession = sessionManager.getCurrentCastSession();

            if (castSession != null) {
                try {
                    // Example: 0.98 + 0.05 = 1.03 clamps to 1.
                    double level = castSession.getVolume() + .05;

                    level = Math.max(Math.min(level, 1), 0);

                    castSession.setVolume(level);
                } catch (Exception e) {
                    logger.ErrorException("Error setting volume", e);
                }
            }
        });
    }

    public interface VolumeChangedListener {
        void onVolumeChanged(double level, boolean isMuted);
    }

    /**
     * Bound to the session it was created for, so it reports that session's volume even after the
     * current session changes.
     */
    private static class CastVolumeListener extends Cast.Listener {

        private final CastSession session;
        private final VolumeChangedListener listener;

        CastVolumeListener(CastSession castSession, VolumeChangedListener volumeListener) {
            session = castSession;
            listener = volumeListener;
        }

        @Override
        public void onVolumeChanged() {
            super.onVolumeChanged();

            // Events after the session disconnects are ignored; getVolume is on the 0-1 scale, and
            // the listener receives it in that form.
            if (listener != null && session.isConnected()) {
                listener.onVolumeChanged(session.getVolume(), session.isMute());
            }
        }
    }
}

/*
 * Forwards Cast SessionManagerListener events to the Chromecast object set by registerCallbacks.
 * Started and resumed sessions both report a connection, start and resume failures both report a
 * failure, and an end with a non-success code reports an error. The transitional events are
 * ignored, and until registerCallbacks is called every event is dropped.
 */
package com.mb.android.chromecast;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

public class ChromecastSessionManagerListener implements SessionManagerListener {

    private Chromecast callback = null;

    @Override
    public void onSessionEnded(Session session, int error) {
        // SUCCESS is a normal end; only other codes are reported to the page.
        if (callback != null && error != CastStatusCodes.SUCCESS) {
            callback.onSessionEndedWithError(session, error);
        }
    }

    @Override
    public void onSessionEnding(Session session) {
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        if (callback != null) {
            // Resume failures are reported like start failures, so the page sees
            // failToStartSession for both.
            callback.onConnectToSessionFailed(session, error);
        }
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        if (callback != null) {
            // The resume event carries no id argument, so the id is read from the session.
            callback.onConnectedToSession(session, session.getSessionId());
        }
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        if (callback != null) {
            callback.onConnectToSessionFailed(session, error);
        }
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        if (callback != null) {
            callback.onConnectedToSession(session, sessionId);
        }
    }

    @Override
    public void onSessionStarting(Session session) {
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
    }

    public void registerCallbacks(Chromecast callback) {
        this.callback = callback;
    }
}

/*
 * Stand-in: the Cast framework's SessionManager, compiled over the served class (see
 * CastContext). Selecting a cast route starts a CastSession with the receiver behind the route;
 * unselecting it, or endCurrentSession, ends the session. Listeners hear what the framework
 * reports: starting, started or start failed, ending and ended.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastStatusCodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import castreceiver.CastReceiver;

public class SessionManager {

    private final Context context;
    private final String applicationId;
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    SessionManager(Context context, String applicationId, MediaRouteSelector selector) {
        this.context = context;
        this.applicationId = applicationId;
        MediaRouter.getInstance(context).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                startSession(route);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                endSession(reason == MediaRouter.UNSELECT_REASON_STOPPED);
            }
        });
    }

    private void startSession(MediaRouter.RouteInfo route) {
        MediaRouteProvider provider = route.getProvider().getProviderInstance();
        CastSession session = new CastSession(context, route.getControlFilters().get(0).getCategory(0));
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarting(session);
        }
        if (!(provider instanceof CastReceiver)) {
            for (SessionManagerListener<Session> listener : listeners) {
                listener.onSessionStartFailed(session, CastStatusCodes.APPLICATION_NOT_FOUND);
            }
            return;
        }
        session.start((CastReceiver) provider, applicationId);
        currentSession = session;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarted(session, session.getSessionId());
        }
    }

    private void endSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        currentSession = null;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnding(session);
        }
        session.end(stopCasting);
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnded(session, CastStatusCodes.SUCCESS);
        }
    }

    /**
     * No main-thread check here, unlike the Cast framework's SessionManager, which throws
     * IllegalStateException when a listener is added or removed off the main thread.
     */
    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Unselects the cast route, which ends the session; stopCasting also stops the receiver
     * application.
     */
    public void endCurrentSession(boolean stopCasting) {
        MediaRouter.getInstance(context).unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }
}

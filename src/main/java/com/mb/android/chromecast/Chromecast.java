/*
 * Bridges the Google Cast framework and a web page. Page script calls the @JavascriptInterface
 * methods, and events go back to the page as JavaScript strings through ISendJavaScript.
 * initialize registers a session listener that calls onConnectedToSession,
 * onConnectToSessionFailed and onSessionEndedWithError, and registers this object as an actively
 * scanning MediaRouter callback so that route events keep the devices map current. Every access to
 * the devices map, from route callbacks, refreshRoutesInternal and getDevices, holds the map's
 * lock. startSession clears reportedSessionStartResult before selecting a route, so a success is
 * reported only if no outcome has been reported since; onResume rebuilds the route list and
 * onDestroy unregisters both listeners.
 */
package com.mb.android.chromecast;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.mb.android.model.logging.ILogger;
import com.mb.android.webviews.ISendJavaScript;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends MediaRouter.Callback to receive route discovery events and implements
 * Cast.MessageReceivedCallback so the session can deliver messages on NAMESPACE to
 * onMessageReceived.
 */
public class Chromecast extends MediaRouter.Callback implements Cast.MessageReceivedCallback {

    private final Activity activity;
    private final ISendJavaScript jsContext;
    private final ILogger logger;

    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private SessionManager mSessionManager;
    private ChromecastPlaybackController playbackController;
    private ChromecastSessionManagerListener mSessionManagerListener;
    /**
     * Written from the JavaScript bridge thread in startSession and from session callbacks, so it
     * is volatile.
     */
    private volatile boolean reportedSessionStartResult = false;
    /**
     * Maps route id to display name for the routes seen so far; it is guarded by synchronizing on
     * the map itself.
     */
    private final HashMap<String, String> devices = new HashMap<>();
    /**
     * The same channel is used both for receiving, set up in onConnectedToSession, and for sending
     * in ChromecastPlaybackController.
     */
    static final String NAMESPACE = "urn:x-cast:com.connectsdk";

    public Chromecast(Activity activity, ISendJavaScript jsContext, ILogger logger) {
        this.activity = activity;
        this.jsContext = jsContext;
        this.logger = logger;

        initialize();
    }

    /**
     * Any exception from getSharedInstance becomes a ClassNotFoundException, so initialize handles
     * one checked type when Cast cannot load.
     */
    public static CastContext getCastContext(Context context) throws ClassNotFoundException {
        try {
            return CastContext.getSharedInstance(context.getApplicationContext());
        } catch (Exception ex){
            throw new ClassNotFoundException("Failed to load com.google.android.gms.cast");
        }
    }

    private ILogger getLogger() {
        return logger;
    }

    private boolean isValidCastRoute(MediaRouter.RouteInfo info){
        return info.matchesSelector(mMediaRouteSelector);
    }

    private void log(String message){
        getLogger().Info(message);
    }

    /**
     * Builds the {name, id} object passed to Chromecast.deviceRemoved; a JSONException leaves only
     * the fields already put.
     */
    private JSONObject routeToJSON(MediaRouter.RouteInfo route){
        JSONObject json = new JSONObject();

        try {
            json.put("name", route.getName());
            json.put("id", route.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void sendJavascript(final String js) {
        // With no JavaScript target, events are dropped without error.
        if (jsContext != null) {
            jsContext.sendJavaScript(js);
        }
    }

    @JavascriptInterface
    public void endSession() {
        // Posted to the UI thread because JavascriptInterface methods run on the WebView's bridge
        // thread, not the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSessionManager != null) {
                    // Passing true asks the framework to stop casting on the receiver as well as
                    // disconnecting.
                    mSessionManager.endCurrentSession(true);
                }
            }
        });
    }

    @JavascriptInterface
    public String getDevices() {
        // Holding the lock across the loop keeps route callbacks from changing the map
        // mid-iteration. The array is in HashMap order, not discovery order.
        synchronized (devices) {
            JSONArray jsonArray = new JSONArray();

            Set<String> keySet = devices.keySet();

            for (String key : keySet) {

                JSONObject value = new JSONObject();

                try {
                    value.put("name", devices.get(key));
                    value.put("id", key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jsonArray.put(value);
            }

            return jsonArray.toString();
        }
    }

    /**
     * If any step throws, the fields after it stay null. refreshRoutesInternal, the session and
     * the receiver methods check for that.
     */
    public void initialize(){
        try {
            // If getCastContext throws, control jumps to the catch and every field assigned below
            // stays null.
            CastContext castContext = getCastContext(activity);
            mSessionManager = castContext.getSessionManager();
            playbackController = new ChromecastPlaybackController(mSessionManager, logger);
            mSessionManagerListener = new ChromecastSessionManagerListener();

            // The callback is set before the listener is added, so no early session event is
            // dropped by the listener's null check.
            mSessionManagerListener.registerCallbacks(this);
            mSessionManager.addSessionManagerListener(mSessionManagerListener);

            mMediaRouter = MediaRouter.getInstance(activity.getApplicationContext());
            // The merged selector filters both scanning and isValidCastRoute.
            mMediaRouteSelector = castContext.getMergedSelector();

            mMediaRouter.addCallback(mMediaRouteSelector, this, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        } catch (Exception ex) {
            logger.Error("Cast Sender API not available on this device.");
        }
    }

    /**
     * Ends discovery and session events for the destroyed activity; a new one registers its own.
     */
    public void onDestroy() {
        if (mMediaRouter != null) {
            mMediaRouter.removeCallback(this);
        }
        if (mSessionManager != null) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        }
    }

    /**
     * Failures are reported every time, regardless of the flag; setting the flag afterwards stops
     * a later success from also being reported until startSession clears it.
     */
    protected void onConnectToSessionFailed(Session session, int errorCode) {
        sendJavascript("Chromecast.onSessionEvent('failToStartSession');");
        reportedSessionStartResult = true;
    }

    protected void onConnectedToSession(Session session, String sessionId) {

        // Started and resumed sessions, and selectRoute's already-connected path, all land here;
        // the flag limits sessionStarted to once per startSession.
        if (!reportedSessionStartResult) {

            // The message callback is attached in a posted task, so it may take effect only after
            // sessionStarted has been sent below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CastSession castSession = mSessionManager.getCurrentCastSession();
                    if (castSession != null) {
                        try {
                            castSession.setMessageReceivedCallbacks(NAMESPACE, Chromecast.this);
                        } catch (IOException e) {
                            log("Unable to set up messaging channel with cast session");
                        }
                    }
                }
            });

            sendJavascript("Chromecast.onSessionEvent('sessionStarted');");
            reportedSessionStartResult = true;
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // The message is embedded as a JavaScript literal; the window.Chromecast guard skips the
        // call when the page has no such object.
        sendJavascript("if(window.Chromecast){Chromecast.onMessageReceived(" + toJavaScriptValue(message) + ");}");
    }

    /**
     * Parses the message and re-serializes objects, arrays, booleans and null, normalises numbers
     * and quotes strings. For example, 42 stays 42, while unquoted hello is read as a string and
     * becomes "hello".
     */
    private static String toJavaScriptValue(String message) {
        try {
            Object value = new JSONTokener(message).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray
                    || value instanceof Boolean || value == JSONObject.NULL) {
                return value.toString();
            }
            if (value instanceof Number) {
                return JSONObject.numberToString((Number) value);
            }
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
        } catch (JSONException e) {
            // not valid JSON, passed on as a string below
        }
        // Messages that fail to parse, or that parse to no listed type, are quoted whole as one
        // string.
        return JSONObject.quote(message);
    }

    public void onResume() {
        refreshRoutesInternal();
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        logger.Info("MediaRoute added %s %s", route.getId(), route.getName());

        synchronized (devices) {
            // put replaces the name when the id is already present, so repeated add or change
            // events never duplicate a device.
            devices.put(route.getId(), route.getName());
        }
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        onRouteAdded(router, route);
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        synchronized (devices) {
            devices.remove(route.getId());
        }

        logger.Info("MediaRoute removed %s %s", route.getId(), route.getName());

        // Removals are pushed to the page at once; additions are visible only through getDevices.
        sendJavascript("if(window.Chromecast){Chromecast.deviceRemoved(" + routeToJSON(route) + ");}");
    }

    // don't do anything, let onSessionStarted start us after connection
    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    /**
     * No action is needed here; a session ending is reported through the session listener.
     */
    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
    }

    /**
     * The listener calls this only for non-success end codes, so a normal end sends nothing to the
     * page.
     */
    protected void onSessionEndedWithError(Session session, int error) {
        sendJavascript("Chromecast.onDisconnectWithError();");
    }

    @JavascriptInterface
    public void receiverVolumeDown() {
        // playbackController is null when initialize failed, which turns every receiver command
        // into a no-op.
        if (playbackController != null) {
            playbackController.volumeDown();
        }
    }

    @JavascriptInterface
    public void receiverVolumeUp() {
        if (playbackController != null) {
            playbackController.volumeUp();
        }
    }

    @JavascriptInterface
    public void refreshRoutes() {
        // MediaRouter must be used on the main thread, so the bridge call is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshRoutesInternal();
            }
        });
    }

    /**
     * Discards the cached map and rebuilds it from the router's routes, keeping those that match
     * the Cast selector. Callers run it on the main thread.
     */
    public void refreshRoutesInternal() {

        if (mMediaRouter == null) {
            return;
        }

        List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();

        synchronized (devices) {
            logger.Info("Refreshing route list");

            // Clearing first drops a route the router no longer lists, even if no remove event
            // reached the map.
            devices.clear();

            for (MediaRouter.RouteInfo mediaRouteInfo : routes) {

                if (isValidCastRoute(mediaRouteInfo)) {
                    logger.Info("MediaRoute added %s %s", mediaRouteInfo.getId(), mediaRouteInfo.getName());

                    devices.put(mediaRouteInfo.getId(), mediaRouteInfo.getName());
                }
            }
        }
    }

    /**
     * Returns true at once, and the work runs later on the UI thread, so the result says nothing
     * about whether the route exists.
     */
    public boolean selectRoute(final String routeId) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without Cast services there is no route to select.
                if (mSessionManager == null || mMediaRouter == null) {
                    return;
                }

                CastSession castSession = mSessionManager.getCurrentCastSession();

                // When the requested route is already selected with a connected session, that
                // session is reported as started instead of selecting the route again.
                if (castSession != null
                        && castSession.isConnected()
                        && mMediaRouter.getSelectedRoute().getId().equals(routeId)) {

                    onConnectedToSession(castSession, castSession.getSessionId());
                    return;
                }

                // Otherwise the matching route is selected and the session listener reports the
                // outcome; an unknown id does nothing, and the page gets no event.
                for (MediaRouter.RouteInfo mediaRouteInfo : mMediaRouter.getRoutes()) {

                    if (mediaRouteInfo.getId().equals(routeId)) {
                        mMediaRouter.selectRoute(mediaRouteInfo);
                        return;
                    }
                }
            }
        });

        return true;
    }

    @JavascriptInterface
    public void sendMessage(String message) {
        if (playbackController != null) {
            playbackController.sendMessage(message);
        }
    }

    @JavascriptInterface
    public void setReceiverMuted(Boolean isMuted) {
        if (playbackController != null) {
            playbackController.setReceiverMuted(isMuted);
        }
    }

    @JavascriptInterface
    public void setReceiverVolumeLevel(double level) {
        if (playbackController != null) {
            // The level is on a 0-100 scale; the controller clamps it and converts it.
            playbackController.setReceiverVolume(level);
        }
    }

    @JavascriptInterface
    public void startSession(String routeId) {
        // Cleared before selectRoute posts its work, so no connection callback can run first.
        reportedSessionStartResult = false;
        selectRoute(routeId);
    }

    @JavascriptInterface
    public void toggleRecieverMuted() {
        if (playbackController != null) {
            playbackController.toggleReceiverMuted();
        }
    }
}

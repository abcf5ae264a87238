/*
 * Stand-in for a Cast receiver device on the local network (a TV or speaker) and the receiver
 * application it runs; neither can be had here. It is a MediaRouter route provider: while a
 * sender discovers cast routes it publishes one route for the cast categories asked for. A sender
 * session (the Cast framework stand-in's CastSession) launches the receiver application and gets
 * its session id, sends messages, which the receiver records per namespace, and sets the device's
 * volume and mute; status changes and the messages the receiver application sends go back to the
 * connected sender. onTheNetwork() is the device the Cast framework stand-in found.
 */
package castreceiver;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CastReceiver extends MediaRouteProvider {

    public static final String ROUTE_ID = "castreceiver";
    public static final String NAME = "Living Room TV";
    private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    /**
     * What the receiver tells its connected sender.
     */
    public interface Sender {
        void onStatusChanged();

        void onMessageReceived(String namespace, String message);
    }

    private static volatile CastReceiver onTheNetwork;

    private final List<String[]> received = new ArrayList<>();
    private Sender sender;
    private String applicationId;
    private String sessionId;
    private double volume = 1;
    private boolean muted;

    public CastReceiver(Context context) {
        super(context);
        onTheNetwork = this;
    }

    public static CastReceiver onTheNetwork() {
        return onTheNetwork;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String category : request.getSelector().getControlCategories()) {
            if (category.startsWith(CAST_CATEGORY)) {
                filter.addCategory(category);
            }
        }
        if (filter.countCategories() > 0) {
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder(ROUTE_ID, NAME)
                            .addControlFilter(filter)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .build())
                    .build());
        }
    }

    /**
     * Starts the receiver application, or joins it when it already runs, and connects the sender.
     */
    public synchronized String launch(String applicationId, Sender sender) {
        if (sessionId == null || !applicationId.equals(this.applicationId)) {
            this.applicationId = applicationId;
            sessionId = UUID.randomUUID().toString();
        }
        this.sender = sender;
        return sessionId;
    }

    /**
     * Disconnects the sender; stopApplication also stops the receiver application.
     */
    public synchronized void leave(Sender sender, boolean stopApplication) {
        if (this.sender == sender) {
            this.sender = null;
        }
        if (stopApplication) {
            applicationId = null;
            sessionId = null;
        }
    }

    public synchronized void receive(String namespace, String message) {
        if (sessionId == null) {
            throw new IllegalStateException("No receiver application runs");
        }
        received.add(new String[]{namespace, message});
    }

    /**
     * What the receiver application sends its sender on a namespace.
     */
    public void send(String namespace, String message) {
        Sender connected;
        synchronized (this) {
            connected = sender;
        }
        if (connected != null) {
            connected.onMessageReceived(namespace, message);
        }
    }

    public synchronized List<String> getMessages(String namespace) {
        List<String> messages = new ArrayList<>();
        for (String[] message : received) {
            if (message[0].equals(namespace)) {
                messages.add(message[1]);
            }
        }
        return messages;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized double getVolume() {
        return volume;
    }

    public void setVolume(double level) {
        synchronized (this) {
            volume = Math.max(0, Math.min(1, level));
        }
        statusChanged();
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        synchronized (this) {
            this.muted = muted;
        }
        statusChanged();
    }

    private void statusChanged() {
        Sender connected;
        synchronized (this) {
            connected = sender;
        }
        if (connected != null) {
            connected.onStatusChanged();
        }
    }
}

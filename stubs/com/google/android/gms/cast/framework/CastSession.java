/*
 * Stand-in: the Cast framework's CastSession, compiled over the served class (see CastContext).
 * It connects to the receiver application on a castreceiver.CastReceiver: messages go to the
 * receiver on their namespace, volume and mute change the receiver's state, and what the receiver
 * reports back (status, messages) reaches the listeners and callbacks on the main thread, as the
 * framework delivers them. The framework hands callbacks the CastDevice; this stand-in has none
 * to hand and passes null.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import castreceiver.CastReceiver;

public class CastSession extends Session {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Cast.Listener> castListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new ConcurrentHashMap<>();
    private CastReceiver receiver;

    private final CastReceiver.Sender sender = new CastReceiver.Sender() {
        @Override
        public void onStatusChanged() {
            mainHandler.post(() -> {
                for (Cast.Listener listener : castListeners) {
                    listener.onVolumeChanged();
                }
            });
        }

        @Override
        public void onMessageReceived(String namespace, String message) {
            mainHandler.post(() -> {
                Cast.MessageReceivedCallback callback = messageCallbacks.get(namespace);
                if (callback != null) {
                    callback.onMessageReceived(null, namespace, message);
                }
            });
        }
    };

    CastSession(Context context, String category) {
        super(context, category, null);
    }

    void start(CastReceiver receiver, String applicationId) {
        this.receiver = receiver;
        setConnected(receiver.launch(applicationId, sender), true);
    }

    void end(boolean stopCasting) {
        receiver.leave(sender, stopCasting);
        setConnected(getSessionId(), false);
    }

    private CastReceiver connectedReceiver() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to a device");
        }
        return receiver;
    }

    public PendingResult<Status> sendMessage(String namespace, String message) {
        connectedReceiver().receive(namespace, message);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        messageCallbacks.put(namespace, callback);
    }

    public void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }

    public double getVolume() {
        return connectedReceiver().getVolume();
    }

    public void setVolume(double volume) {
        connectedReceiver().setVolume(volume);
    }

    public boolean isMute() {
        return connectedReceiver().isMuted();
    }

    public void setMute(boolean mute) {
        connectedReceiver().setMuted(mute);
    }
}

/*
 * Robolectric shadow of MediaController.TransportControls: each control becomes a lambda passed to
 * dispatch. dispatch posts it to the main looper to run against the callback of the compat session
 * in the static session field. SessionMediaController posts its media keys through the same
 * dispatch, so controls and keys run in the order they were sent. Effects appear only after the
 * test lets the main looper run.
 */
package com.mb.android;

import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.Consumer;

/**
 * What Android's media session service does for a controller's transport controls: each reaches
 * the app's media session callback on the main thread. Robolectric itself drops them.
 */
@Implements(MediaController.TransportControls.class)
public class SessionTransportControls {

    /**
     * The session the controls reach; the host sets it when MediaService starts.
     */
    static volatile MediaSessionCompat session;

    /**
     * The session is captured when the control is sent, so a later change of the field does not
     * redirect posted work. Its callback, though, is looked up only when the task runs, and a
     * missing session or callback drops the call.
     */
    static void dispatch(Consumer<MediaSessionCompat.Callback> call) {
        MediaSessionCompat target = session;
        new Handler(Looper.getMainLooper()).post(() -> {
            MediaSessionCompat.Callback callback = target == null ? null : AndroidHost.sessionCallback(target);
            if (callback != null) {
                call.accept(callback);
            }
        });
    }

    @Implementation
    protected void play() {
        dispatch(MediaSessionCompat.Callback::onPlay);
    }

    @Implementation
    protected void pause() {
        dispatch(MediaSessionCompat.Callback::onPause);
    }

    @Implementation
    protected void stop() {
        dispatch(MediaSessionCompat.Callback::onStop);
    }

    @Implementation
    protected void seekTo(long position) {
        dispatch(callback -> callback.onSeekTo(position));
    }

    @Implementation
    protected void skipToNext() {
        dispatch(MediaSessionCompat.Callback::onSkipToNext);
    }

    @Implementation
    protected void skipToPrevious() {
        dispatch(MediaSessionCompat.Callback::onSkipToPrevious);
    }

    @Implementation
    protected void skipToQueueItem(long id) {
        dispatch(callback -> callback.onSkipToQueueItem(id));
    }

    @Implementation
    protected void fastForward() {
        dispatch(MediaSessionCompat.Callback::onFastForward);
    }

    @Implementation
    protected void rewind() {
        dispatch(MediaSessionCompat.Callback::onRewind);
    }

    @Implementation
    protected void playFromMediaId(String mediaId, Bundle extras) {
        dispatch(callback -> callback.onPlayFromMediaId(mediaId, extras));
    }

    @Implementation
    protected void playFromSearch(String query, Bundle extras) {
        dispatch(callback -> callback.onPlayFromSearch(query, extras));
    }

    @Implementation
    protected void setPlaybackSpeed(float speed) {
        dispatch(callback -> callback.onSetPlaybackSpeed(speed));
    }

    @Implementation
    protected void setRating(Rating rating) {
        // The framework rating is converted with RatingCompat.fromRating because the compat
        // callback takes the compat type.
        dispatch(callback -> callback.onSetRating(RatingCompat.fromRating(rating)));
    }

    @Implementation
    protected void sendCustomAction(PlaybackState.CustomAction action, Bundle args) {
        // Reduced to its action string so framework custom actions follow the same routing as
        // string ones.
        sendCustomAction(action.getAction(), args);
    }

    /**
     * The compat controller sends repeat and shuffle modes as custom actions of its own.
     */
    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        // The action names and argument keys are the compat library's own strings, and
        // Bundle.getInt gives 0 for a missing key. Any other action reaches onCustomAction
        // unchanged.
        if ("android.support.v4.media.session.action.SET_REPEAT_MODE".equals(action)) {
            dispatch(callback -> callback.onSetRepeatMode(args.getInt("android.support.v4.media.session.action.ARGUMENT_REPEAT_MODE")));
        } else if ("android.support.v4.media.session.action.SET_SHUFFLE_MODE".equals(action)) {
            dispatch(callback -> callback.onSetShuffleMode(args.getInt("android.support.v4.media.session.action.ARGUMENT_SHUFFLE_MODE")));
        } else {
            dispatch(callback -> callback.onCustomAction(action, args));
        }
    }
}

/*
 * Robolectric shadow of MediaController that serves controllers from the app's own compat session,
 * kept in SessionTransportControls.session. getMetadata reads that session's metadata through
 * AndroidHost and unwraps it to the framework type. dispatchMediaButtonEvent hands each key to
 * SessionTransportControls.dispatch, which runs it later on the main looper against the session's
 * callback. Without a session, metadata is null and keys are dropped.
 */
package com.mb.android;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

/**
 * What Android's media session service does for a session's controllers: a media key reaches the
 * app's media session callback (see SessionTransportControls), and the controller shows the
 * session's metadata.
 */
@Implements(MediaController.class)
public class SessionMediaController extends ShadowMediaController {

    @Override
    @Implementation
    protected MediaMetadata getMetadata() {
        // The volatile field is read once so the null check and the use see the same session.
        MediaSessionCompat session = SessionTransportControls.session;
        MediaMetadataCompat metadata = session == null ? null : AndroidHost.sessionMetadata(session);
        // getMediaMetadata returns Object, hence the cast to the framework MediaMetadata.
        return metadata == null ? null : (MediaMetadata) metadata.getMediaMetadata();
    }

    /**
     * As the platform's session does: the app's callback may take the key; otherwise the key
     * becomes the transport action it names.
     */
    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
        // The intent mirrors a real media button broadcast, carrying the key under
        // EXTRA_KEY_EVENT.
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        SessionTransportControls.dispatch(callback -> {
            // Only ACTION_DOWN acts, so a press and release give one action. A callback that
            // returns true from onMediaButtonEvent has taken the key, and no transport action
            // follows.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || callback.onMediaButtonEvent(mediaButton)) {
                return;
            }
            // The state is read when the posted task runs. Play-pause and headset-hook pause when
            // it is STATE_PLAYING and play for any other state or none.
            PlaybackStateCompat state = SessionTransportControls.session.getController().getPlaybackState();
            boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    callback.onPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    callback.onPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (playing) {
                        callback.onPause();
                    } else {
                        callback.onPlay();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    callback.onSkipToNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    callback.onSkipToPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    callback.onStop();
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    callback.onFastForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    callback.onRewind();
                    break;
                default:
                    break;
            }
        });
        // True is returned at once because the work is only posted; the key may still be dropped
        // later.
        return true;
    }
}

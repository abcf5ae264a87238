package com.mb.android.media;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Reports the music stream volume on a 0..100 scale. Every change under Settings.System triggers a
 * re-read, but only a different raw level is reported.
 */
public abstract class DefaultStreamVolumeObserver {

    private final Context context;
    private final AudioManager audioManager;
    private int lastStreamVolume;

    /**
     * Called globally when the device's media music stream volume changes. Also called (if changed)
     * after {@link #start()} has been called.
     *
     * @param newVolume the new volume, scaled to 0..maxVolume
     * @param maxVolume the top of the volume scale (always 100)
     */
    public abstract void onVolumeChanged(int newVolume, int maxVolume);

    /**
     * Creates an instance using the given {@code context} to get values from. This initializes the
     * {@link AudioManager} instance.
     *
     * @param context the context to use
     */
    public DefaultStreamVolumeObserver(Context context) {
        this.context = context;

        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // -1 is never a real stream level, so the first start() always reports.
        this.lastStreamVolume = -1;
    }

    private void updateVolumeAndNotifyIfChanged() {
        int streamVolume = getStreamVolume();

        if (lastStreamVolume != streamVolume) {
            // For example, with a max of 15 and a level of 7: 100 / 15 = 6.667, and 7 × 6.667 =
            // 46.67, which rounds to 47.
            float proportion = 100f / getMaxVolume();
            int newVolume = Math.round(streamVolume * proportion);

            lastStreamVolume = streamVolume;
            onVolumeChanged(newVolume, 100);
        }
    }

    /**
     * @return the current system media stream volume
     */
    private int getStreamVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * @return the max media music stream volume
     */
    public final int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * @return the current media stream volume as a percentage
     */
    public final int getVolume() {
        float proportion = 100f / getMaxVolume();
        int vol = getStreamVolume();
        return Math.round(vol * proportion);
    }

    /**
     * Attaches a listener. Remember to call {@link #stop()} when needed.
     */
    public final void start() {
        context.getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, contentObserver);

        updateVolumeAndNotifyIfChanged();
    }

    /**
     * Detach the listener.
     */
    public final void stop() {
        context.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        // Reset so the next start() reports the current level even if it has not changed.
        lastStreamVolume = -1;
    }

    /**
     * new Handler() binds to the Looper of the constructing thread, which must have one. onChange
     * runs on that thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateVolumeAndNotifyIfChanged();
        }
    };
}

/*
 * Extends Playback with reporting driven by intents, a stop report, and a VolumeProviderCompat for
 * volume control.
 */
package com.mb.android.media;

import android.content.Intent;

import androidx.media.VolumeProviderCompat;

public interface RemotePlayback extends Playback {
    void reportPlayback(Intent intent);

    void reportPlaybackStopped();

    VolumeProviderCompat getVolumeProvider();

}

/*
 * Events a playback progress report names in its EventName field.
 */
package com.mb.android.model.session;

public enum ProgressEvent {
    TimeUpdate,
    Pause,
    Unpause,
    VolumeChange,
    RepeatModeChange,
    PlaybackRateChange
}

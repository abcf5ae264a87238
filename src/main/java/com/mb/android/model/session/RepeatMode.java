/*
 * Repeat settings a playback report sends in its RepeatMode field.
 */
package com.mb.android.model.session;

public enum RepeatMode {
    RepeatNone,
    RepeatAll,
    RepeatOne
}

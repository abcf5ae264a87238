/*
 * Subtitle size steps from Smaller to ExtraLarge; the default is Normal.
 */
package com.mb.android.model.media;

public enum SubtitleTextSize {
    Smaller,
    Small,
    Normal,
    Large,
    Larger,
    ExtraLarge
}

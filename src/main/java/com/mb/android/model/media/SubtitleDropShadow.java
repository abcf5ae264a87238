/*
 * Drop-shadow styles for subtitle text; SubtitleStyles defaults to None.
 */
package com.mb.android.model.media;

public enum SubtitleDropShadow {
    None,
    Uniform,
    DropShadow,
    Raised,
    Depressed
}

/*
 * Holds four read-only subtitle settings whose field initializers are the defaults.
 */
package com.mb.android.model.media;

/**
 * The subtitle appearance the page stores; a new instance holds the defaults.
 */
public class SubtitleStyles {

    /**
     * The colour is a hex string and the background the word "transparent", both kept as plain
     * text.
     */
    private String TextColor = "#FFFFFF";
    private String TextBackground = "transparent";
    private SubtitleTextSize TextSize = SubtitleTextSize.Normal;
    private SubtitleDropShadow DropShadow = SubtitleDropShadow.None;

    public String getTextColor() {
        return TextColor;
    }

    public String getTextBackground() {
        return TextBackground;
    }

    public SubtitleTextSize getTextSize() {
        return TextSize;
    }

    public SubtitleDropShadow getDropShadow() {
        return DropShadow;
    }
}

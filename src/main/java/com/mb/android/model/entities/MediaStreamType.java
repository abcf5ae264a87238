/*
 * Stream kinds; getVideoStream picks the first stream of type Video.
 */
package com.mb.android.model.entities;

public enum MediaStreamType {
    Audio,
    Video,
    Subtitle
}

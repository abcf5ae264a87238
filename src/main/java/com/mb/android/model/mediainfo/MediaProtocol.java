/*
 * How a source is reached, set through MediaSourceInfo.setProtocol.
 */
package com.mb.android.model.mediainfo;

public enum MediaProtocol {
    File,
    Http
}

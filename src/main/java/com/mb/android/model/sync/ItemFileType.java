/*
 * Kinds of file, such as media, image or subtitles, named by ItemFileInfo.Type.
 */
package com.mb.android.model.sync;

public enum ItemFileType {
    Media,
    Image,
    Subtitles
}

/*
 * Image kinds, used as keys of BaseItemDto.ImageTags.
 */
package com.mb.android.model.entities;

public enum ImageType {
    Primary,
    Art,
    Backdrop,
    Banner,
    Logo,
    Thumb
}

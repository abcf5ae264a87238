/*
 * The values a subtitle stream's DeliveryMethod can hold.
 */
package com.mb.android.model.dlna;

public enum SubtitleDeliveryMethod {
    Encode,
    Embed,
    External,
    Hls
}

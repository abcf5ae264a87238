/*
 * Describes one stream of a media source. Only the delivery method and the path can be changed
 * after the object is loaded; every other field is read-only. Primitive fields read 0 or false
 * when unset, and boxed or object fields read null.
 */
package com.mb.android.model.entities;

import com.mb.android.model.dlna.SubtitleDeliveryMethod;

/**
 * One audio, video or subtitle stream of a media source, as the server describes it.
 */
public class MediaStream {

    /**
     * MediaSourceInfo.getVideoStream compares this with Video, so a null type never matches.
     */
    private MediaStreamType Type;
    /**
     * A primitive int, so it reads 0 when absent.
     */
    private int Index;
    private String Codec;
    private String CodecTag;
    private String Profile;
    private String Language;
    private String DisplayTitle;
    private String Extradata;
    /**
     * Primitive booleans, so each reads false when absent.
     */
    private boolean IsExternal;
    private boolean IsForced;
    private boolean IsTextSubtitleStream;
    private boolean SupportsExternalStream;
    /**
     * One of the four SubtitleDeliveryMethod values, or null when unset.
     */
    private SubtitleDeliveryMethod DeliveryMethod;
    private String DeliveryUrl;
    private String Path;
    /**
     * Boxed, so both can be null; assigning one to a primitive, as in float f =
     * getRealFrameRate(), throws NullPointerException in that case.
     */
    private Float RealFrameRate;
    private Integer Width;

    public MediaStreamType getType() {
        return Type;
    }

    public int getIndex() {
        return Index;
    }

    public String getCodec() {
        return Codec;
    }

    public String getCodecTag() {
        return CodecTag;
    }

    public String getProfile() {
        return Profile;
    }

    public String getLanguage() {
        return Language;
    }

    public String getDisplayTitle() {
        return DisplayTitle;
    }

    public String getExtradata() {
        return Extradata;
    }

    public boolean getIsExternal() {
        return IsExternal;
    }

    public boolean getIsForced() {
        return IsForced;
    }

    public boolean getIsTextSubtitleStream() {
        return IsTextSubtitleStream;
    }

    public boolean getSupportsExternalStream() {
        return SupportsExternalStream;
    }

    public SubtitleDeliveryMethod getDeliveryMethod() {
        return DeliveryMethod;
    }

    public void setDeliveryMethod(SubtitleDeliveryMethod deliveryMethod) {
        DeliveryMethod = deliveryMethod;
    }

    public String getDeliveryUrl() {
        return DeliveryUrl;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public Float getRealFrameRate() {
        return RealFrameRate;
    }

    public Integer getWidth() {
        return Width;
    }
}

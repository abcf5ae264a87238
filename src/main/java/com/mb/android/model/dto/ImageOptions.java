/*
 * Holds the parameters of one scaled-image request. Only ImageType, MaxWidth and Tag have setters
 * here. On a new instance the boxed fields are null and the two primitive booleans are false.
 */
package com.mb.android.model.dto;

import com.mb.android.model.entities.ImageType;

/**
 * What ApiClient.getScaledImageUrl asks the server for. Unset values are left out of the URL.
 */
public class ImageOptions {

    private ImageType ImageType;
    /**
     * Boxed, so each of these is null until a value is given and can be told apart from zero.
     */
    private Integer ImageIndex;
    private Integer Width;
    private Integer Height;
    private Integer MaxWidth;
    private Integer MaxHeight;
    private Integer Quality;
    private String Tag;
    private Boolean CropWhitespace;
    /**
     * Primitives, so these two are never null and read false by default; an explicit false cannot
     * be told apart from never set.
     */
    private boolean EnableImageEnhancers;
    private boolean AddPlayedIndicator;
    private Integer UnPlayedCount;
    /**
     * A Double, so fractions such as 42.5 are kept.
     */
    private Double PercentPlayed;
    private String BackgroundColor;

    public ImageType getImageType() {
        return ImageType;
    }

    /**
     * Sets which kind of image is requested, one of the ImageType values.
     */
    public void setImageType(ImageType imageType) {
        ImageType = imageType;
    }

    public Integer getImageIndex() {
        return ImageIndex;
    }

    public Integer getWidth() {
        return Width;
    }

    public Integer getHeight() {
        return Height;
    }

    public Integer getMaxWidth() {
        return MaxWidth;
    }

    public void setMaxWidth(Integer maxWidth) {
        MaxWidth = maxWidth;
    }

    public Integer getMaxHeight() {
        return MaxHeight;
    }

    public Integer getQuality() {
        return Quality;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    public Boolean getCropWhitespace() {
        return CropWhitespace;
    }

    public boolean getEnableImageEnhancers() {
        return EnableImageEnhancers;
    }

    public boolean getAddPlayedIndicator() {
        return AddPlayedIndicator;
    }

    public Integer getUnPlayedCount() {
        return UnPlayedCount;
    }

    public Double getPercentPlayed() {
        return PercentPlayed;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }
}
